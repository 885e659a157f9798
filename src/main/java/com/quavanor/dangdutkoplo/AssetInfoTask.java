package com.quavanor.dangdutkoplo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {

    private final TagCallback callback;

    AssetInfoTask(TagCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            TrackTags tags = new TrackTags();
            tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (RuntimeException e) {
            // The file can't be read as media.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
