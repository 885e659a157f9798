/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from extras, streams the audio into a new media store entry, and makes
 * that entry the default sound for the type. It then broadcasts RINGTONE_SET or ERROR locally.
 * From Android Q the media store creates the file under a relative path and hands back a stream to
 * fill. Before Q the file is first written into the public directory and then registered by its
 * absolute path.
 */
package com.quavanor.dangdutkoplo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the public
 * folder of that kind, adds it to the media store and hands its uri to RingtoneManager. The
 * callers have already checked storage, permissions and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.quavanor.dangdutkoplo.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure action. Only a non-null uri, after the default is set, replaces
        // it, so an IOException or a failed insert broadcasts ERROR.
        String result = PREFIX + "ERROR";
        try {
            final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than notification or alarm, an unknown one included, goes to the
            // ringtones folder.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The name is the uri's last path segment, e.g. "tones/beep.mp3" gives "beep.mp3". A
            // uri with no slash is kept whole, since lastIndexOf returns -1 and the substring
            // starts at 0.
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // An asset is read from the playlist's folder, any other track from its URL.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Guessed from the name's extension. It is null when the extension isn't known.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // The three flags follow the same type as the folder. An unknown type leaves all
                // three false while the file still lands in ringtones.
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                final Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the public folder and hands out a stream to fill.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri means the insert made no row. Nothing is copied, and ERROR
                    // stands.
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    final File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs goes unchecked. If the folder can't be made, opening
                    // the file below throws FileNotFoundException, an IOException, and ERROR is
                    // broadcast.
                    dir.mkdirs();
                    // A file of the same name already in the folder is overwritten, because
                    // FileOutputStream truncates it.
                    final File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    // Before Q the row points at the written file through DATA.
                    // getContentUriForPath picks the content uri that matches that path's volume.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // Reached by both branches. Only here does the result switch to success, after the
                // system default has been written.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            } finally {
                // The source is closed here; copy closes only the output stream.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent after both outcomes. A receiver's filter must list the default category for this
        // intent to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The output is closed in finally, even when a
     * read or write throws, while the input is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
