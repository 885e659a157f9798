/*
 * Base of the track look-ups, plus two helpers for MediaMetadataRetriever users. readTags turns
 * the retriever's title, artist, album and year into a TrackTags, and release frees the retriever
 * without forcing a throws clause on the caller. A subclass such as RemoteInfoTask calls them in
 * that order, release in its finally block.
 */
package com.quavanor.dangdutkoplo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info look-ups, so a screen can hold whichever one runs and cancel it.
 * Results are delivered on the main thread; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * The tags of the source the retriever was given, "" for a missing one.
     */
    static TrackTags readTags(MediaMetadataRetriever retriever) {
        // Every field is set, so callers never see null in a returned TrackTags.
        TrackTags tags = new TrackTags();
        tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent key, and that becomes "".
        return value != null ? value : "";
    }

    /**
     * Release errors are only logged, so a look-up's result is never lost to a failed cleanup.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
