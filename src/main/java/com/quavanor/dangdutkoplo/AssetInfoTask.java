/*
 * Runs on the AsyncTask worker thread and reads tags from one asset. It opens the asset's
 * descriptor range in a MediaMetadataRetriever, hands the retriever to the inherited readTags,
 * then releases the retriever and closes the descriptor. The callback receives the tags, or null
 * when the asset can't be read as media, on the UI thread.
 */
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
        // Only the first descriptor is used; any further ones are ignored and never closed here.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the read to this asset's bytes inside the packaged file,
            // which shares one file descriptor with other assets.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file can't be read as media.
            return null;
        } finally {
            // The finally block runs on success and on failure, so the retriever is released and
            // the descriptor is closed in both cases, in that order.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // Runs on the UI thread after doInBackground. A null result means the read failed, and the
        // callback must accept null.
        callback.onTagsLoaded(tags);
    }
}
