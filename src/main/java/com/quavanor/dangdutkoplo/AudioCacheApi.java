/*
 * Declares the listener through which a cache map reports each record change, together with the
 * record's key and new state.
 */
package com.quavanor.dangdutkoplo;

/**
 * What the screens hold of the cache service once it is bound.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
