/*
 * Robolectric tests drive AudioService through its start-command intents, then read the results
 * back from its getters, from the shared Playlist's fields and from the state and error strings it
 * broadcasts locally. setUp makes every media source 1000 ms long, registers the recording
 * receiver, builds the playlist from resource arrays and creates the service; each test then sets
 * or loads that playlist before sending actions. start idles the main looper after each command so
 * posted work and broadcasts finish before the assertions, and playFor advances shadow time so
 * completions and scheduled player errors fire. tearDown destroys the service and clears the
 * registered cache so neither carries into the next test.
 */
package com.quavanor.dangdutkoplo;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService started with the screens' intents, over 259's playlist (two assets, a
 * remote file and a stream), each source 1 s long.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key, both those the tests put on intents and those the receiver reads
     * back.
     */
    private static final String EXTRA = "com.quavanor.dangdutkoplo.extra.";
    private static final String REMOTE = "http://example.com/audio/Audio496259/track_3.mp3";
    private static final String STREAM = "http://radio.example.com:8000/Audio496259/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in broadcast order, so tests can compare the whole sequence with one
     * list.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each command, so the ids sent are 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() {
        // Each source reports a 1000 ms duration and no preparation delay, which is why
        // getDuration reads 1000 and playFor(1000) reaches the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");
        filter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");
        // A filter rejects an intent that carries a category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any intent without a STATE extra is counted as an error, so an ERROR broadcast
                // with no message still adds an entry.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Audio496259/playlist_0";
        builder = builder.fromResources(app, R.array.Audio496259_track_files, R.array.Audio496259_track_titles,
                R.array.Audio496259_track_descriptions, R.array.Audio496259_track_types);
        builder.id = "com.quavanor.dangdutkoplo.Audio496259";
        playlist = builder.build();
        // Only onCreate runs here; the service receives no command until start is called.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void start(String action, int index) {
        Intent intent = new Intent("com.quavanor.dangdutkoplo.audio.action." + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX off, as PAUSE, NEXT, PREVIOUS and STOP are sent.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long millis) {
        // Unlike idle, this moves the shadow clock forward, so a 1000 ms call lets a 1 s source
        // complete or reach a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        service.setPlaylist(playlist);
        start("PLAY", 1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        assertEquals("Tone Two (1)", service.getNowPlayingText());
        start("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // The paused row resumes instead of starting again.
        start("PLAY", 1);
        // One Preparing, for the first PLAY only: the second Playing follows Paused with no new
        // Preparing, which shows the second PLAY resumed.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        // From index 1 NEXT lands on 2, the remote file; playing it from its URL counts as
        // streaming, while the asset at 1 does not.
        start("NEXT", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        start("PREVIOUS", -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertFalse(service.isStreaming());

        start("STOP", -1);
        assertTrue(service.isStopped());
        // STOP drops the duration to -1 but keeps the playlist set on the service.
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        start("PLAY", 0);
        // With no repeat mode set, finishing track 0 moves on to track 1.
        playFor(1000);
        assertEquals(1, playlist.getCurrentIndex());
        start("PLAY", 3);
        // Finishing the last track, 3, without a repeat mode stops and leaves the index on 3.
        playFor(1000);
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start("PLAY", 2);
        playFor(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // After track 3 completes, ALL_TRACKS wraps around to item 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start("PLAY", 3);
        playFor(1000);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItsManagerLoadsIt() throws Exception {
        // The saved file is what the manager reads when its load intent runs.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio496259_playlist.json");
        Intent load = Audio496259_PlaylistManager.createLoadIntent(app, "Audio496259_playlist.json");
        // setPlaylist is never called in this test, so the service only has the playlist id and a
        // PendingIntent with which to ask for it.
        Intent play = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // The shadow application records the load intent the service fired instead of running it.
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());

        // Nothing, or another list, leaves the request waiting.
        AudioService.onPlaylistLoaded(null);
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("other", "").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        // Running the manager on the fired intent loads the saved playlist; every looper is idled
        // so the work it posts runs, then the main looper again for what that work posts back to
        // it.
        Robolectric.buildService(Audio496259_PlaylistManager.class, fired).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        // The request asked for index 1, so the loaded list plays its second file.
        assertEquals("tone_2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void errorsStopPlaybackWhileDownloadedCopiesPlayAndLostStreamsRetry() {
        ShadowMediaPlayer.MediaInfo dropping = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Each time the stream is prepared again it starts over, so this error fires 500 ms into
        // every attempt.
        dropping.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(REMOTE)) ? null
                : source.equals(DataSource.toDataSource(STREAM)) ? dropping : new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.setPlaylist(playlist);
        // The player rejects the remote file's source.
        start("PLAY", 2);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList(app.getString(R.string.error_unable_to_find_track_file)), errors);
        // Its downloaded copy plays from the cache instead.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(REMOTE, "/sdcard/track_3.mp3");
        cache.setDownloaded(REMOTE, true);
        // Registered under the name tearDown clears, so this cache does not reach other tests.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        start("PLAY", 2);
        assertTrue(service.isPlaying() && !service.isStreaming());

        // A stream the player loses after it played is prepared again, three times at most.
        start("PLAY", 3);
        playFor(500);
        // Trace: the first failure at 500 ms gives retry 1 with no new error broadcast; failures
        // at 1000, 1500 and 2000 ms raise the count to 3, and the last one stops playback and
        // sends the second error.
        assertEquals(1, service.retryCount);
        assertTrue(service.isPlaying());
        assertEquals(1, errors.size());
        playFor(1500);
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(2, errors.size());
    }
}
