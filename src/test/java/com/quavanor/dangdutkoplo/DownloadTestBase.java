/*
 * Base for download tests: before each test it fills song with seeded random bytes, marks external
 * storage mounted, starts an HTTP server on a free local port and points the JVM's http proxy at
 * it, so requests for the example.com URLs are served locally. It also records the app's
 * downloader and cache broadcasts. Subclasses start services through create and start, which keep
 * the controllers for stopAll to destroy, call waitFor to idle the main looper while services work
 * on their own threads, and inspect the recording with last and count. stopAll opens the gate
 * first, so a held response is released before the server stops.
 */
package com.quavanor.dangdutkoplo;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serves http://example.com/song.mp3 (audio, held after its first 2 MiB until gate opens) and
 * /page.html from 127.0.0.1 through the JVM's proxy settings, and records the app's local
 * broadcasts.
 */
abstract class DownloadTestBase {
    /**
     * Prefix for broadcast actions; last and count take actions without it.
     */
    static final String P = "com.quavanor.dangdutkoplo.";
    static final String SONG = "http://example.com/music/song.mp3";
    static final String PAGE = "http://example.com/page.html";
    static final String CACHE = "audio_cache.dat";
    static final String OLD_CACHE = "Audio496264_cache.dat";
    /**
     * Written before the handler waits on the gate, so a download passes the 2 MiB mark and then
     * stalls.
     */
    static final int HELD_AFTER = 2 * 1024 * 1024 + 1;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The 100000 bytes past HELD_AFTER are only sent once the gate opens or its wait times out.
     */
    final byte[] song = new byte[HELD_AFTER + 100000];
    final CountDownLatch gate = new CountDownLatch(1);
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ExecutorService executor;

    @Before
    public void startServer() throws IOException {
        // A fixed seed gives the same bytes on every run, so a downloaded file can be compared
        // with song.
        new Random(7).nextBytes(song);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client knows the size while the body is
            // still held.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, HELD_AFTER);
                out.flush();
                // After 10 s await gives up and the rest is written anyway.
                gate.await(10, TimeUnit.SECONDS);
                out.write(song, HELD_AFTER, song.length - HELD_AFTER);
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 13 is the byte length of "<html></html>".
            exchange.sendResponseHeaders(200, 13);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so a held song request does not block
        // the page.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        // With a proxy set, plain http requests for any host go to this server, and its contexts
        // match on the request path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCacheSaver.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // LocalBroadcastManager and the map registry outlive a test.
    @After
    public void stopAll() {
        // Releases a handler still waiting on the gate before the services and the server go away.
        gate.countDown();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(OLD_CACHE, null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Interrupts any remaining handler threads; the song handler swallows that interruption.
        executor.shutdownNow();
    }

    <S extends Service> ServiceController<S> create(Class<S> service, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        return controller;
    }

    <S extends Service> S start(Class<S> service, Intent intent) {
        // Sends one start command with id 1 and returns the service instance.
        return create(service, intent).startCommand(0, 1).get();
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    // Idles the main looper until done holds, while services work on their own threads.
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polling fails with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the services' threads time to post results before the next
            // idle.
            Thread.sleep(5);
        }
    }

    /**
     * Returns the most recent matching broadcast, or null when none was recorded.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
