/*
 * Runs as a foreground IntentService. Each request names a cache file, and the map
 * AudioCacheService has registered under that name is serialized into the app's private file of
 * the same name. A local broadcast ending in SAVED or ERROR then carries the name back. A name
 * with no registered map is reported as ERROR without touching the file.
 */
package com.quavanor.dangdutkoplo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The saver and the updater show their own notification while they run, apart from the
     * download notification, which stays up while downloads run.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // startForeground is called before any request is handled.
        super.onCreate();
        // Started with startForegroundService.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR stays when no map is registered under the name or when writing throws.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bintent = new Intent("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast." + result);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }

    // On the channel AudioCacheService creates.
    static Notification notification(Context context) {
        // The channel id has to match the one AudioCacheService creates, or the notification has
        // no channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    // Synchronized, so the saver and the updater never write a file at the same time.
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file, so each save writes the whole map anew.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // The stream is closed whether or not map.write throws.
            out.close();
        }
    }
}
