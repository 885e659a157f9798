package com.quavanor.dangdutkoplo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackTags> {

    private final TagCallback callback;

    RemoteInfoTask(TagCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            TrackTags tags = new TrackTags();
            tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (RuntimeException e) {
            // The file can't be fetched or read as media.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTagsLoaded(tags);
    }
}
