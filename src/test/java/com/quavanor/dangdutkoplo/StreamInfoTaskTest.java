/*
 * Runs StreamInfoTask against a local HTTP server, which the JVM proxy properties put in place of
 * the stream's host. It checks which status URL the task requests and what it hands to its
 * MediaListener. Each test sets status and page before calling lookUp. lookUp executes the task,
 * blocks on get(), and then idles the main looper so the listener calls run. The listener records
 * into delivered either ShoutcastInfo objects or "url code" strings.
 */
package com.quavanor.dangdutkoplo;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";

    private HttpServer server;
    /**
     * Synchronized because the server handler adds entries on server threads while the test thread
     * reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object> delivered = new ArrayList<>();
    private int status = 200;
    private String page;

    @Before
    public void startServer() throws Exception {
        // Stands in for the stream's server: the proxy settings send radio.example.com here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the requested path together with the User-Agent, so one string can check
            // both.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void lookUp(boolean cancelBeforeDelivery) throws Exception {
        delivered.clear();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MediaListener() {
            @Override public void onInfoReceived(ShoutcastInfo info) { delivered.add(info); }
            @Override public void onError(String url, int code) { delivered.add(url + " " + code); }
        });
        task.execute(STREAM);
        // get() returns once the background work has finished. The listener is called only when
        // the main looper is idled below.
        task.get();
        // Cancelling between the finished work and the looper run checks that a cancelled task
        // delivers nothing.
        if (cancelBeforeDelivery) task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageAtTheServerRootIsParsed() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Band - Song, Live, 2019</body></html>";
        lookUp(false);
        assertEquals(1, requests.size());
        // The task requests /7.html at the stream's host and port, not the ;stream.mp3 path, with
        // a User-Agent starting with Mozilla.
        assertTrue(requests.get(0), requests.get(0).startsWith("http://radio.example.com:8000/7.html Mozilla"));
        assertEquals(1, delivered.size());
        ShoutcastInfo info = (ShoutcastInfo) delivered.get(0);
        // The first six comma fields map in order to currentListeners, status, peakListeners,
        // maxListeners, uniqueListeners and bitrate. Everything after the sixth comma becomes the
        // title, commas included.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, Live, 2019", info.getSongTitle());
    }

    @Test
    public void aServerWithoutAStatusRecordIsReportedWithItsUrlThenNoInfo() throws Exception {
        status = 404;
        page = "Not found";
        lookUp(false);
        // A 404 gives onError(url, -1) followed by a null info, and a page without the record
        // gives -3.
        assertEquals(Arrays.asList(STREAM + " -1", null), delivered);

        status = 200;
        page = "<html><body>Icecast 2 status</body></html>";
        lookUp(false);
        assertEquals(Arrays.asList(STREAM + " -3", null), delivered);

        // With the server stopped the connection fails, and the task again reports -1 followed by
        // null.
        server.stop(0);
        lookUp(false);
        assertEquals(Arrays.asList(STREAM + " -1", null), delivered);
    }

    @Test
    public void aCancelledLookUpDeliversNothing() throws Exception {
        page = "<html><body>1,1,1,10,1,64,Song</body></html>";
        lookUp(true);
        assertEquals(Collections.emptyList(), delivered);
    }
}
