/*
 * Starts SetRingtoneService with the first track of the Audio496259 playlist, built from resource
 * arrays. It then checks the local broadcast the service answers with, the media store row and the
 * default sound setting. Each call to set builds a new service instance and idles every looper, so
 * the answer has arrived before set returns. The receiver is registered on the first call only, so
 * results holds one action per call, in call order.
 */
package com.quavanor.dangdutkoplo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService started as the screens start it, with an asset track of 259.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.quavanor.dangdutkoplo.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();

    private void set(String folder, int type) {
        // Registers only while nothing has been received, which is on the first call of a test.
        if (results.isEmpty()) {
            IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
            filter.addAction(PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(intent.getAction());
                }
            }, filter);
        }
        // Item 0 of these arrays is the asset tone_1.wav, and AUDIO_FOLDER gives the asset folder
        // to read it from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio496259_track_files,
                R.array.Audio496259_track_titles, R.array.Audio496259_track_descriptions, R.array.Audio496259_track_types);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", builder.build().getItem(0))
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Each call creates a fresh service and starts it with id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // Call i answers at results index i, so each sound type is checked against its own
        // broadcast.
        for (int i = 0; i < types.length; i++) {
            set("Audio496259/playlist_0", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", results.get(i));
            // The default URI for the type points at a media store row, and its DATA column holds
            // the path of the copied file.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
                    "is_ringtone", "is_notification", "is_alarm" }, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy lands in the public folder for its type, for example Alarms for TYPE_ALARM.
            assertEquals(folders[i], copy.getParentFile().getName());
            // The relative path resolves against the working directory of the test run, and the
            // copy must match the asset's size.
            assertEquals(new File("src/main/assets/Audio496259/playlist_0/tone_1.wav").length(), copy.length());
            // Columns 1 to 3 are the ringtone, notification and alarm flags, in the same order as
            // types. For TYPE_NOTIFICATION (i = 1), the row must read 0, 1, 0.
            for (int flag = 0; flag < 3; flag++) {
                assertEquals(flag == i ? 1 : 0, row.getInt(1 + flag));
            }
            row.close();
        }
    }

    @Test
    public void reportsAnErrorForATrackItCannotRead() {
        set("Audio496259/no_such_folder", RingtoneManager.TYPE_RINGTONE);
        // When the track can't be read, the service answers ERROR and the default ringtone stays
        // unset.
        assertEquals(PREFIX + "ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
