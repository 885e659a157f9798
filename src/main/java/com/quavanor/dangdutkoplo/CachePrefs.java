/*
 * Gives fixed answers to the cache questions the screens ask, plus a live check of external
 * storage.
 */
package com.quavanor.dangdutkoplo;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen, so the cache is always on and downloads left
 * queued are not started again by the screens.
 */
public class CachePrefs {
    // A stored file counts as present.
    static boolean isCacheEnabled() {
        return true;
    }

    // Downloads still QUEUED are not restarted.
    static boolean isAutoDownloadEnabled() {
        return false;
    }

    /**
     * True only for MEDIA_MOUNTED, which means mounted for reading and writing; a read-only mount
     * gives false.
     */
    static boolean canWriteExternal() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
