/*
 * Holds one track's cache status, file location, size and saved playback position as plain public
 * fields.
 */
package com.quavanor.dangdutkoplo;

import java.io.Serializable;

/**
 * One record of the audio cache map, keyed there by the track's URL.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed serialVersionUID lets stored records still be read after the class is rebuilt with
     * compatible fields.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    // Full absolute path of the downloaded file.
    public String filePath;
    public int size;
    public int playbackPosition;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Builds a separate record with the same five field values, so changing the copy's state or
     * position leaves this one unchanged.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.size = size;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
