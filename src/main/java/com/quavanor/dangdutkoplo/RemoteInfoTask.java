/*
 * Reads a remote track's tags off the main thread. The first URL given to execute goes to a
 * MediaMetadataRetriever, and the tags read from it, or null when reading throws, reach the
 * TagCallback on the main thread.
 */
package com.quavanor.dangdutkoplo;

import android.media.MediaMetadataRetriever;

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
            // The form that takes a header map is the one that accepts a network URI rather than a
            // file path. The map is empty, so no extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file can't be fetched or read as media.
            return null;
        } finally {
            // Runs on every path, including the null return, so the retriever is released once per
            // look-up.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTagsLoaded(tags);
    }
}
