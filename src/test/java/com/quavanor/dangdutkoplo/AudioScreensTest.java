/*
 * Runs every test once for each playlist screen, each named Audio4962 plus a two-digit suffix.
 * setUp fakes media durations and tags, sends all HTTP to a local server through a proxy, and lets
 * AudioService and AudioCacheService be bound. Each test opens the screen, acts by a click, a menu
 * item, a context item or a dialog button, and then calls run or runUntil so loopers and started
 * services settle before it asserts. tearDown destroys the screen and the services and clears the
 * shared cache registration and the proxy settings, so each run starts fresh.
 */
package com.quavanor.dangdutkoplo;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What each playlist screen does, and the words its controls are drawn with, the screen started by
 * Robolectric as Android starts it, with AudioService and AudioCacheService bound and every service
 * the screen starts run in turn. A local server stands in for example.com: the remote song, the
 * stream's status page and 279's M3U list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    private static final String P = "com.quavanor.dangdutkoplo.";

    /**
     * Seven names. The {0} pattern shows each screen's name in the test report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String n : new String[] { "59", "64", "69", "73", "75", "76", "79" }) {
            list.add(new Object[] { "Audio4962" + n });
        }
        return list;
    }

    private final String screenName;
    private final int number;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, made on first use and then reused, so binding, starting
     * and the test's own checks all reach one instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Request paths the server saw, in order. Tests clear it before counting.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Shared by every service runUntil starts, so start ids rise across services.
     */
    private int startId;

    public AudioScreensTest(String screenName) {
        this.screenName = screenName;
        // substring(9) drops "Audio4962", and the suffix's position in this list gives the number,
        // counted from 1. Audio496259 gives 1 and Audio496279 gives 7. The row titles end in
        // "(number)", so this list must match the one in screens.
        number = Arrays.asList("59", "64", "69", "73", "75", "76", "79").indexOf(screenName.substring(9)) + 1;
    }

    @Before
    public void setUp() throws Exception {
        // Every media source reports 61000 ms, which the tests expect as "1:01" and as the seek
        // bar's max.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Every asset descriptor reads as the same tagged file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The asset tracks read as having this artist; remote track 3 has an album.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata("http://example.com/audio/" + screenName + "/track_3.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        // Makes external storage read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. The proxy settings below point at it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = new byte[0];
            String type = "text/html";
            // The status page body is a seven-field record whose title holds a comma. A .mp3 is
            // 4096 zero bytes, and any other path gets an empty body, which is sent as a 404.
            if (path.endsWith("/7.html")) {
                body = "<html><body>5,1,9,100,4,128,Song, live</body></html>".getBytes("UTF-8");
            } else if (path.endsWith("/more.m3u")) {
                body = "#EXTM3U\nhttp://example.com/audio/more_1.mp3\n".getBytes("UTF-8");
            } else if (path.endsWith(".mp3")) {
                body = new byte[4096];
                type = "audio/mpeg";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Routes plain HTTP requests, example.com included, to the local server. The server still
        // sees each request's full path, which is what it matches on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Registered before any screen opens, so the screen's bind calls connect at once.
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Null when a test failed before opening its screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The static registration would otherwise give the next test this test's map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Binding the service with one of these actions connects to the running instance. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // Taken from controller(), so the instance that answers binds is the same one runUntil
        // later sends start commands to. onBind(null) gives its binder.
        Service service = controller(type).get();
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return service;
    }

    /** Runs the loopers and every service started meanwhile, as Android would, until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Background loopers are idled too, so work they post reaches the main one.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // One started service per pass, each with a new start id, so a service started by
            // another is run on a later pass.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                controller(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(started).startCommand(0, ++startId);
            } else if (done.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle()) {
                // A looper idled after the main one may have posted to it (279's manager replies).
                return;
            } else {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Lets background threads, such as AsyncTasks and the server, make progress before
                // the next pass.
                Thread.sleep(5);
            }
        }
    }

    private void run() throws Exception {
        runUntil(() -> true);
    }

    private void open(Intent intent) throws Exception {
        // setup takes the screen through create, start and resume. run then lets the bindings
        // connect and the services it starts finish.
        controller = Robolectric.buildActivity(Class.forName(P + screenName).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        run();
    }

    private void open() throws Exception {
        open(null);
    }

    private AudioService audio() {
        return (AudioService) controller(AudioService.class).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) controller(AudioCacheService.class).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Lays the list out at 480 × 2000 px so view holders exist. A position without a bound holder
     * would make findViewHolderForAdapterPosition return null here.
     */
    private View row(int position) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * The group ids in menu order. The tests tell the context actions apart by group id.
     */
    private List<Integer> groups(int position) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int position, int group) throws Exception {
        screen.onContextItemSelected(itemOf(position, group));
        run();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast fails.
     */
    private void answer(int button) throws Exception {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        run();
    }

    @Test
    public void opensWithTheTitlesOfItsPlaylistAndNoTrack() throws Exception {
        open();
        // Row 0 is the first tone and row 3 the live stream. Each title carries the screen's
        // number.
        assertEquals("Tone One (" + number + ")", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live Radio (" + number + ")", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Before any track is chosen, the title shows the no-track string and both times show
        // 0:00.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(screen.getString(screen.getResources().getIdentifier(screenName + "_activity_title", "string", app.getPackageName())),
                screen.getTitle().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        open();
        row(1).performClick();
        run();
        assertTrue(audio().isPlaying());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals("Tone Two (" + number + ")", text(R.id.track_title));
        // The total time and the seek bar's max both come from the 61000 ms media info.
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResume() throws Exception {
        open();
        row(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopInTheMenuStopsPlayback() throws Exception {
        open();
        row(0).performClick();
        run();
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        // After a stop the title is empty, not the no-track text shown on open.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousStepThroughTheServiceOrTheListCursor() throws Exception {
        open();
        // Without this playlist in the service only the list's cursor moves.
        Playlist list = audio().getPlaylist();
        audio().setPlaylist(null);
        click(R.id.next);
        assertEquals(0, list.getCurrentIndex());
        assertFalse(audio().isPlaying());
        row(1).performClick();
        run();
        // From row 1, next moves to row 2, the remote song. Two prev steps then go back to row 0.
        click(R.id.next);
        assertEquals("Remote Song (" + number + ")", audio().getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone One (" + number + ")", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() throws Exception {
        open();
        row(0).performClick();
        run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Fires the listener as a drag by the user (fromUser true) to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        // Compared in whole seconds.
        assertEquals(30, audio().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSwitchTheMode() throws Exception {
        open();
        row(0).performClick();
        run();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesTheModesAndTheMenuSetsOne() throws Exception {
        open();
        row(0).performClick();
        run();
        // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    /** The colours along the middle line of a control, as the screen draws it. */
    private int[] drawn(int id) {
        // Draws the whole window into a bitmap of its size, as the screen renders it.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        View control = screen.findViewById(id);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        int[] line = new int[control.getWidth()];
        // Reads one pixel row across the control at its vertical middle.
        bitmap.getPixels(line, 0, line.length, at[0], at[1] + control.getHeight() / 2, line.length, 1);
        return line;
    }

    /** How often the line leaves the bar's colour: once for a bare shape, once more for each letter cut out of it. */
    private int strokes(int[] line) {
        // The controls bar's background must be a plain ColorDrawable, or the cast fails.
        int bar = ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor();
        int strokes = 0;
        for (int i = 1; i < line.length; i++) {
            if (line[i - 1] == bar && line[i] != bar) {
                strokes++;
            }
        }
        return strokes;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsShowTheirWordsAndTheColoursOfTheirStates() throws Exception {
        open();
        row(0).performClick();
        run();
        // More than two strokes means letters are cut into the shape, not just a bare shape.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.pause, R.id.next, R.id.indicator_repeat }) {
            assertTrue(strokes(drawn(id)) > 2);
        }
        int[] pause = drawn(R.id.pause);
        int[] shuffleOff = drawn(R.id.indicator_shuffle);
        int[] repeatOff = drawn(R.id.indicator_repeat);
        click(R.id.pause);
        assertTrue(strokes(drawn(R.id.play)) > 2);
        // The play control is drawn differently from the pause control it replaced.
        assertFalse(Arrays.equals(pause, drawn(R.id.play)));
        click(R.id.indicator_shuffle);
        assertFalse(Arrays.equals(shuffleOff, drawn(R.id.indicator_shuffle)));
        click(R.id.indicator_repeat);
        // Two clicks go from OFF to ALL_TRACKS, which is compared with the OFF drawing.
        click(R.id.indicator_repeat);
        assertFalse(Arrays.equals(repeatOff, drawn(R.id.indicator_repeat)));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());
    }

    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it, where Android prepares it on
     * every show, so the last info dialog is dropped first.
     */
    private void trackInfo(int position) throws Exception {
        // Dialog 2 is the info dialog and group 6 the track info item. The wait ends once the
        // latest dialog is no longer the progress dialog.
        screen.removeDialog(2);
        choose(position, 6);
        runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSurvivesRotation() throws Exception {
        open();
        trackInfo(0);
        // The first dialog shown was the progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Tone Band", infoText(R.id.artist_text));
        assertEquals("A short plain tone.", infoText(R.id.description_text));

        trackInfo(2);
        assertEquals("Remote Album", infoText(R.id.album_text));

        trackInfo(3);
        String nl = System.getProperty("line.separator");
        // For a stream, the title reads as the track title, a blank line, then the song title from
        // the status page.
        assertEquals("Live Radio (" + number + ")" + nl + nl + "Song, live", infoText(R.id.title_text));
        // The page's record gives 5 current and 4 unique listeners.
        assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 5, 4)));

        // The info dialog must come back with its text after recreation.
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Live Radio (" + number + ")" + nl + nl + "Song, live", infoText(R.id.title_text));

        // Android shows a look-up's progress dialog again in the recreated screen (Robolectric
        // doesn't), which looks the track up again before 279's list is loaded again.
        screen.removeDialog(2);
        // The look-up is started but not run. The screen is recreated first, and showDialog(3)
        // stands in for Android reshowing the progress dialog.
        screen.onContextItemSelected(itemOf(0, 6));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone Band", infoText(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // Every path now gets a 404, so the stream has no status page.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        open();
        // 279 fetches its M3U list on open; only the look-ups are counted.
        requests.clear();
        trackInfo(3);
        trackInfo(3);
        // Two look-ups make only one request. After a -1 from the first, the stream isn't asked
        // again.
        assertEquals(1, requests.size());
        // With no page, the info shows the track's own title and description.
        assertEquals("Live Radio (" + number + ")", infoText(R.id.title_text));
        assertEquals("A live radio stream.", infoText(R.id.description_text));
    }

    @Test
    public void aLookUpWithNoTrackEndsAndTheNextOneRuns() throws Exception {
        open();
        // Starts a look-up with no track chosen. It must end and leave the next look-up free to
        // run.
        screen.showDialog(3);
        run();
        // 269's code tells the user the look-up failed.
        if (screenName.equals("Audio496269")) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
        }
        // The progress dialog was dropped, so the next look-up prepares a new one.
        trackInfo(0);
        assertEquals("Tone Band", infoText(R.id.artist_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheScreensFailure() throws Exception {
        open();
        // The asset folder no longer exists, so opening the asset fails.
        audio().getPlaylist().folder = "missing";
        screen.removeDialog(2);
        choose(0, 6);
        // The progress dialog, id 3, was never made.
        assertEquals(null, shadowOf(screen).getDialogById(3));
        // 264 and 269 tell the user; the others show the track's own title and description.
        if (screenName.equals("Audio496264") || screenName.equals("Audio496269")) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
        } else {
            assertEquals("Tone One (" + number + ")", infoText(R.id.title_text));
            assertEquals("A short plain tone.", infoText(R.id.description_text));
            assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).isShown());
        }
    }

    @Test
    public void setAsNotificationSoundAsksForAccessThenSetsIt() throws Exception {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Write-settings access starts out denied.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        // Group 2 is the notification sound item. It asks for settings access first.
        choose(0, 2);
        assertEquals(screen.getString(R.string.write_settings_permission_request), infoText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the settings screen for a result. Access is granted before that result
        // is delivered.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is asked next. Granting it lets the sound be set.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream can't be a sound; the check comes before any service is started.
        choose(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsOfferedByCacheStateAreMadePlayedAndDeleted() throws Exception {
        open();
        // The asset row offers no download. The remote row offers download and play (11) and
        // download (12).
        assertFalse(groups(0).contains(12));
        assertTrue(groups(2).containsAll(Arrays.asList(11, 12)));

        choose(2, 12);
        String uri = "http://example.com/audio/" + screenName + "/track_3.mp3";
        // Waits until the file is recorded both as downloaded in the cache and on its item.
        runUntil(() -> cache().isDownloaded(uri) && cache().getCacheItem(uri).downloaded);
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists());
        // Once downloaded, the row offers info, the three sound items and delete (19) in place of
        // the downloads.
        assertEquals(Arrays.asList(6, 1, 2, 3, 19), groups(2));

        choose(2, 19);
        runUntil(() -> !cache().getCacheItem(uri).downloaded);
        assertFalse(file.exists());

        // Download and play: the service plays the downloaded copy.
        choose(2, 11);
        // Download and play ends with the service playing the cached copy, not a stream.
        runUntil(() -> audio().isPlaying());
        assertFalse(audio().isStreaming());
        assertEquals(uri, audio().getCurrentItem().uri);
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() throws Exception {
        open();
        // Not run, so the downloader hasn't started. While queued, the row offers cancel (13).
        screen.onContextItemSelected(itemOf(2, 12));
        // The cache service has queued the download; the downloader hasn't run yet.
        assertEquals(Arrays.asList(6, 1, 2, 3, 13), groups(2));
        screen.onContextItemSelected(itemOf(2, 13));
        // The first started service is skipped; the one after it is the cancel sent to
        // FileDownloader.
        shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals("http://example.com/audio/" + screenName + "/track_3.mp3", cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    private MenuItem itemOf(int position, int group) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Fails the test when the row doesn't offer that group.
        throw new AssertionError("group " + group + " not offered for row " + position);
    }

    @Test
    public void refreshIsOfferedOnlyOnTheExpandableScreenAndExpandsItAgain() throws Exception {
        open();
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        boolean expandable = screenName.equals("Audio496279");
        assertEquals(expandable, options.findItem(R.id.refresh) != null);
        if (expandable) {
            // Deletes the saved playlist so the refresh fetches and expands the list from the
            // server again.
            app.deleteFile(screenName + "_playlist.json");
            screen.onOptionsItemSelected(options.findItem(R.id.refresh));
            // While the refresh runs, the item shows an action view. It is cleared once expanding
            // ends.
            assertNotNull(options.findItem(R.id.refresh).getActionView());
            run();
            assertEquals(null, options.findItem(R.id.refresh).getActionView());
            // The expanded entry appears at row 4, titled with its file name, and the playlist is
            // saved again.
            assertEquals("more_1.mp3", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
            assertTrue(app.getFileStreamPath(screenName + "_playlist.json").exists());
        }
    }

    @Test
    public void autoPlayTrackPlaysThatRowOnceBound() throws Exception {
        // The extra names row 1, which plays as soon as the service is bound.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(audio().isPlaying());
        assertEquals("Tone Two (" + number + ")", audio().getNowPlayingText());
        // Recreated, the screen leaves that track as the user left it.
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        run();
        // Recreating doesn't replay the track; it stays paused.
        assertTrue(audio().isPaused());
    }
}
