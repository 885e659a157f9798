/*
 * Each request names a cache file. The file is read into a fresh AudioCacheMap sized by
 * AudioCacheService.getMaxCacheSize, the map is handed to AudioCacheService, and a local broadcast
 * tells the result. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR, and the
 * request's MERGE_AND_DELETE flag is passed back to the receiver unchanged.
 */
package com.quavanor.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the app's private file FILENAME. Requests run one at a time, so the
 * replies come in request order. A loaded map is registered under its name before LOADED is sent.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
        String result = "LOADED";
        try {
            // A map is registered only after a complete read; on any failure nothing is
            // registered, and the receiver learns why from the action.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            read(this, filename, map);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is a fixed prefix plus the result word, e.g. the prefix followed by
        // "FILE_NOT_FOUND", so receivers filter on the full name.
        Intent bintent = new Intent("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast." + result);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
        // A request without the flag is answered with false.
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }

    /**
     * Also used by AudioCacheUpdater. The stream is closed whether or not map.read throws.
     */
    static void read(Context context, String filename, AudioCacheMap map) throws IOException {
        FileInputStream in = context.openFileInput(filename);
        try {
            map.read(in);
        } finally {
            in.close();
        }
    }
}
