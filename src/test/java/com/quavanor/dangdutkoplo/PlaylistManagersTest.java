/*
 * Runs the same tests against each screen's playlist manager service, loading each class by name
 * through reflection. For every screen it registers a local receiver for the manager's broadcasts
 * and starts a loopback HTTP server. The JVM proxy properties route plain HTTP through that
 * server. It then drives SAVE, LOAD, EXPAND and CANCEL intents through one ServiceController. Each
 * manager class keeps its current playlist in static state, which the tests reach through static
 * methods found by their signatures. tearDown resets that playlist to null so runs don't share it.
 * Broadcasts pile up in received in arrival order.
 */
package com.quavanor.dangdutkoplo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playlist manager started with its intents, as the screens start it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names share one PlaylistManager prefix, while actions and broadcasts use the
     * per-screen prefix built in the constructor.
     */
    private static final String EXTRA = "com.quavanor.dangdutkoplo.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<Object[]>();
        // Each suffix completes a screen name such as Audio496259. That name is used for the
        // class, the broadcast prefix, the resource arrays and the saved file, and it also labels
        // the test run through {0}.
        for (String n : new String[] { "59", "64", "69", "73", "75", "76", "79" }) {
            list.add(new Object[] { "Audio4962" + n });
        }
        return list;
    }

    private final String screen;
    private final String prefix;
    private final String filename;
    private Class<?> manager;
    private ServiceController<?> controller;
    private int startId;
    /**
     * Never cleared during a test. Checks read either its last entry or an index saved earlier, as
     * the cancel test does with before.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
        // For Audio496259 this gives the prefix
        // com.quavanor.dangdutkoplo.Audio496259.PlaylistManager. and the file
        // Audio496259_playlist.json.
        prefix = "com.quavanor.dangdutkoplo." + screen + ".PlaylistManager.";
        filename = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        // create() runs onCreate once, and this single instance then takes every start command of
        // the test.
        manager = Class.forName("com.quavanor.dangdutkoplo." + screen + "_PlaylistManager");
        controller = Robolectric.buildService(manager.asSubclass(android.app.Service.class)).create();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An IntentFilter matches only when every category of the intent is in the filter. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it still be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "#EXTM3U\nhttp://example.com/audio/more_1.mp3\n\nhttp://example.com/audio/more_2.mp3\n".getBytes("UTF-8");
            // Only paths ending in /more.m3u get 200. Every other path gets 404 with the same
            // two-entry M3U body, so the status code alone decides whether the list counts as
            // found.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/more.m3u") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // With these properties, HttpURLConnection sends every plain http URL to this server
        // whatever its host, so requests to example.com are answered locally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Calls the manager's static void(Playlist) setter with null, so the next test starts with
        // no current playlist.
        staticWith(void.class, Playlist.class).invoke(null, (Object) null);
    }

    /** Starts the manager with an action and runs its worker and then the main looper. */
    private void start(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // Extras come as name, value pairs. Any value that is neither a String nor an Integer is
        // cast to Boolean. An odd number of arguments throws ArrayIndexOutOfBoundsException, and
        // any other value type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            }
        }
        // startId rises with each call, so every command reaches the same instance as a new start
        // request.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idles every known looper and then the main looper once more, so work the manager posts
        // back to the main thread has also run before start returns.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's own static setter, getter or status reader, found by its signature. */
    private Method staticWith(Class<?> returns, Class<?>... parameters) {
        // Matches on static, the exact return type and the exact parameter list, and takes the
        // first declared method that fits.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), parameters)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static method in " + manager);
    }

    private Playlist current() throws Exception {
        // The no-argument static method returning Playlist is taken as the current-playlist
        // getter.
        return (Playlist) staticWith(Playlist.class).invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        // The status reader takes a ContextWrapper, and the Application passes as one.
        return (PlaylistStatus) staticWith(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
    }

    /**
     * Asserts that the newest broadcast has the given action and STATUS extra, where null means a
     * success broadcast carries no status. Returns its PLAYLIST_ID.
     */
    private String last(String broadcast, String statusName) {
        Intent intent = received.get(received.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        assertEquals(statusName, intent.getStringExtra(EXTRA + "STATUS"));
        return intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    }

    private int array(String name) {
        // Resolves names such as Audio496259_track_files among array resources. getIdentifier
        // returns 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    /** The shell a screen hands over before EXPAND: its id and asset folder, no tracks. */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // This id is also the PLAYLIST_ID that the LOADED broadcast and the cancel error must
        // carry.
        builder.id = "com.quavanor.dangdutkoplo." + screen;
        builder.folder = screen + "/playlist_x";
        return builder.build();
    }

    @Test
    public void savesThenLoadsFreshStaleAndMissingFiles() throws Exception {
        // The shell must be current before SAVE, because SAVE writes out the manager's current
        // playlist.
        staticWith(void.class, Playlist.class).invoke(null, shell());
        start("SAVE", "FILENAME", filename);
        last("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist first proves that the folder checked after LOAD was read
        // back from the file.
        staticWith(void.class, Playlist.class).invoke(null, (Object) null);
        start("LOAD", "FILENAME", filename);
        assertEquals("com.quavanor.dangdutkoplo." + screen, last("PLAYLIST_LOADED", null));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(screen + "/playlist_x", current().folder);

        // Backdating by two days (2 × 86,400,000 ms = 172,800,000 ms) makes the same file too old.
        // LOAD then answers NOT_LOADED with STALE and leaves the content unloaded.
        app.getFileStreamPath(filename).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        start("LOAD", "FILENAME", filename);
        last("PLAYLIST_NOT_LOADED", "STALE");
        assertEquals(PlaylistStatus.STALE, status());

        // A name with no saved file answers NOT_FOUND.
        start("LOAD", "FILENAME", "missing.json");
        last("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A file that isn't a saved list is an error, not a load still running.
        Files.write(app.getFileStreamPath(filename).toPath(), "not a list".getBytes("UTF-8"));
        start("LOAD", "FILENAME", filename);
        last("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandsTheCurrentPlaylistFromItsArraysAndSavesIt() throws Exception {
        staticWith(void.class, Playlist.class).invoke(null, shell());
        // One EXPAND start passes the four array ids and SAVE_AFTER_EXPANDING, so the playlist is
        // expanded and then saved.
        start("EXPAND", "FILES_RES_ID", array("files"), "TITLES_RES_ID", array("titles"),
                "DESCRIPTIONS_RES_ID", array("descriptions"), "TRACK_TYPES_RES_ID", array("types"),
                "FILENAME", filename, "SAVE_AFTER_EXPANDING", true);
        // EXPANDED is the first broadcast and SAVED the last, so the save follows the expansion.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        last("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals(screen + "/playlist_x", expanded.folder);
        // The shell's folder survives expansion, and the first track comes from the files array.
        assertEquals("tone_1.wav", expanded.getItem(0).uri);
        // Only 279 holds a remote M3U list; its two entries take its place.
        boolean expandable = screen.equals("Audio496279");
        assertEquals(expandable ? 6 : 4, expanded.size());
        // On the four-track screens, index 5 lies past the end, and getUri must return null there
        // rather than throw.
        assertEquals(expandable ? "http://example.com/audio/more_2.mp3" : null, expanded.getUri(5));
        assertTrue(app.getFileStreamPath(filename).exists());
    }

    @Test
    public void cancelEndsLaterJobsOfTheInstanceAsCancelled() throws Exception {
        staticWith(void.class, Playlist.class).invoke(null, shell());
        // CANCEL arrives while no job is running. Both later jobs on this instance still end as
        // cancelled.
        start("CANCEL");
        start("LOAD", "FILENAME", filename);
        // A cancelled LOAD is reported as an ERROR broadcast with CANCELLED_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        last("ERROR", "CANCELLED_LOADING");
        // Records the count so the single broadcast from EXPAND can be found by its index.
        int before = received.size();
        start("EXPAND", "FILES_RES_ID", array("files"), "TITLES_RES_ID", array("titles"),
                "DESCRIPTIONS_RES_ID", array("descriptions"), "TRACK_TYPES_RES_ID", array("types"));
        Intent error = received.get(before);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("com.quavanor.dangdutkoplo." + screen, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // EXPAND sends only this error and no PLAYLIST_EXPANDED.
        assertEquals(before + 1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The shell stays current with no tracks added.
        assertNull(current().getItem(0));
    }
}
