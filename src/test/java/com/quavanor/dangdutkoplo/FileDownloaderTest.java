/*
 * Runs FileDownloader as a Robolectric service and checks the local broadcasts it sends and the
 * files it leaves behind. Each test starts the service with intents built by download, waits for a
 * named broadcast, and then asserts on the written bytes, any leftover .part file and how often
 * each broadcast was sent. The gate latch is counted down before the downloader is expected to
 * finish. In the cancel test this happens only after CANCEL has been sent, so the cancel reaches a
 * download that has already reported progress.
 */
package com.quavanor.dangdutkoplo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends DownloadTestBase {

    private Intent download(String url, File to) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singleton("text/html")));
        return to == null ? intent : intent.putExtra(P + "extra.TO_PATH", to.getPath());
    }

    @Test
    public void downloadsUrlIntoFolderUnderItsNameWithProgress() throws Exception {
        // TO_PATH names a folder here, so the downloader names the file after the URL, and the
        // test expects folder/song.mp3.
        File folder = app.getDir("downloads", 0);
        gate.countDown();
        start(FileDownloader.class, download(SONG, folder));
        waitFor(() -> last("FileDownloader.broadcast.DOWNLOADED") != null);
        File file = new File(folder, "song.mp3");
        assertEquals(file.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // A finished download must not leave its partial .part file next to the result.
        assertFalse(new File(folder, "song.mp3.part").exists());
        assertEquals(1, count("FileDownloader.broadcast.DOWNLOADING"));
        // one report past 2 MiB, one at the end
        assertEquals(2, count("FileDownloader.broadcast.PROGRESS"));
        // In the last PROGRESS report, total and progress bytes both equal song.length, so that
        // report marks completion.
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(song.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
    }

    @Test
    public void cancelEndsTheRunningDownloadOnceAndTheNextDownloadStillRuns() throws Exception {
        // TO_PATH is a file path this time, and the same target is reused by the second download
        // after the cancel.
        File file = new File(app.getFilesDir(), "song.mp3");
        ServiceController<FileDownloader> downloader =
                create(FileDownloader.class, download(SONG, file)).startCommand(0, 1);
        // Waiting for the first PROGRESS makes sure the transfer has begun before CANCEL is sent.
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", SONG)).startCommand(0, 2);
        gate.countDown();
        waitFor(() -> last("FileDownloader.broadcast.CANCELLED") != null);
        // A cancelled download deletes both the target file and its .part file.
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());

        downloader.withIntent(download(SONG, file)).startCommand(0, 3);
        waitFor(() -> last("FileDownloader.broadcast.DOWNLOADED") != null);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // Exactly one CANCELLED and no ERROR means the cancel is reported once and is not treated
        // as a failure.
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void missingParametersAndAPageInsteadOfAudioAreErrors() throws Exception {
        // The first intent lacks TO_PATH and the second has no extras at all, so each must produce
        // one ERROR, two in total.
        start(FileDownloader.class, download(SONG, null));
        start(FileDownloader.class, new Intent(app, FileDownloader.class));
        waitFor(() -> count("FileDownloader.broadcast.ERROR") == 2);
        assertEquals("Invalid download parameters.", last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Through the cache service, which relays the downloader's message for that URL.
        AudioCacheService cache = start(AudioCacheService.class,
                new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", PAGE));
        start(FileDownloader.class, nextStarted());
        waitFor(() -> last("AudioCache.broadcast.ERROR") != null);
        // The downloader's message must name the refused type. The cache service's ERROR must
        // carry the same text, with the page URL as its FILE extra.
        String message = last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(message, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(PAGE, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        // The cache entry ends in the ERROR state, and neither the file nor a .part copy is left
        // at the cache's path.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(PAGE).state);
        String path = cache.getFilePath(PAGE);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }
}
