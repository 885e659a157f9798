/*
 * Runs as a foreground IntentService under the saver's notification. For each finished download it
 * finds the map for the named cache file: the registered one, or else a fresh map filled from the
 * saved file when that file exists. It marks the KEY record as downloaded at PATH, saves the map
 * through AudioCacheSaver.write, and broadcasts SAVED or ERROR.
 */
package com.quavanor.dangdutkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file it was started for,
 * AUDIO_CACHE_FILENAME, when that file is no longer the current one. It uses the registered map of
 * that name, or else the saved file, and saves the result.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its listeners see the update.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                // A missing file is not an error: the map starts empty and holds only this record.
                if (getFileStreamPath(filename).exists()) {
                    AudioCacheLoader.read(this, filename, map);
                }
            }
            // Path and downloaded flag are set before the state, so they are already in place when
            // DOWNLOADED is reported; each call notifies on its own.
            map.setFilePath(key, intent.getStringExtra("com.quavanor.dangdutkoplo.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            // Covers failures both in reading the old file and in writing the new one.
            result = "ERROR";
        }
        Intent bintent = new Intent("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast." + result);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the request's other extras.
        bintent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }
}
