/*
 * Robolectric tests of AudioCacheService that drive it by start intents and check its items,
 * files, notification and local broadcasts. The first test covers a download that shows progress,
 * finishes, fires its autoplay intent, is answered from the cache when asked again and is then
 * deleted. The second saves a map and loads it back as a new process would. The third merges an
 * older cache file into the shared one and removes the old file. Services aren't run
 * automatically: each test hands the next started intent to start or create itself, and waits on a
 * broadcast or a condition between steps.
 */
package com.quavanor.dangdutkoplo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends DownloadTestBase {
    /**
     * Every cache request carries the track's uri in FROM_URI. Only the action changes.
     */
    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * The notification posted under the download id, or null once the service has cancelled it.
     */
    private Notification downloadNotification() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        return notifications.getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadShowsProgressThenPlaysIsNotFetchedAgainAndIsDeleted() throws Exception {
        // The intent the cache service is given to fire after the download. It comes back as the
        // next started service with the PLAY action.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        Intent downloadAndPlay = request("DOWNLOAD", SONG).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        // Start id 1. The later commands to this same instance use 2 and 3.
        ServiceController<AudioCacheService> controller =
                create(AudioCacheService.class, downloadAndPlay).startCommand(0, 1);
        AudioCacheService cache = controller.get();
        // The cache service's first start is the downloader, which the test runs itself.
        start(FileDownloader.class, nextStarted());
        // Progress max equals the song's size once the total length is known.
        waitFor(() -> downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == song.length);
        String path = cache.getFilePath(SONG);
        // The notification names the cache file being written.
        assertEquals(new File(path).getName(), downloadNotification().extras.getString(Notification.EXTRA_TEXT));
        // At least 2 MB is already reported while the state is still DOWNLOADING. That shows
        // progress is posted before the download completes, which waits on gate.
        assertTrue(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(SONG).state);

        // Releases the held download.
        gate.countDown();
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        assertArrayEquals(song, Files.readAllBytes(Paths.get(path)));
        assertTrue(cache.getCacheItem(SONG).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(SONG).state);
        // The autoplay intent fires once the file is complete.
        assertEquals(P + "audio.action.PLAY", nextStarted().getAction());
        // The progress notification is removed after completion.
        assertNull(downloadNotification());

        // The same request again finds the file cached. PLAY is fired at once, no downloader is
        // started (the next started intent is null), no notification appears, and ALREADY_IN_CACHE
        // reports the existing path.
        controller.withIntent(downloadAndPlay).startCommand(0, 2);
        assertEquals(P + "audio.action.PLAY", nextStarted().getAction());
        assertNull(nextStarted());
        assertNull(downloadNotification());
        waitFor(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        // Deleting removes the file and returns the item to READY with downloaded false.
        controller.withIntent(request("DELETE", SONG)).startCommand(0, 3);
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(SONG).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(SONG).state);
    }

    @Test
    public void savedCacheMapIsLoadedInANewProcess() throws Exception {
        // Created without an intent, so the service starts with only in-memory state.
        ServiceController<AudioCacheService> cache = create(AudioCacheService.class, null);
        cache.get().setFlagged(SONG, true);
        cache.get().setPlaybackPosition(SONG, 42);
        // The save request starts AudioCacheSaver, which writes the file and broadcasts SAVED with
        // the file name.
        cache.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", CACHE)).startCommand(0, 1);
        start(AudioCacheSaver.class, nextStarted());
        waitFor(() -> last("AudioCache.broadcast.SAVED") != null);
        assertEquals(CACHE, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Clears the in-memory registration, so the load below can only read from the saved file.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService fresh = start(AudioCacheService.class,
                new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", CACHE));
        // The load request starts AudioCacheLoader, which registers the map it read under CACHE.
        start(AudioCacheLoader.class, nextStarted());
        waitFor(() -> AudioCacheService.findCache(CACHE) != null);
        // Where the player looks, and what a screen sees once bound.
        assertTrue(AudioCacheService.findCache(CACHE).getItem(SONG).downloaded);
        // Switching the fresh service to that file's map exposes the position saved before, 42.
        fresh.changeFile(CACHE);
        assertEquals(42, fresh.getCacheItem(SONG).playbackPosition);
    }

    @Test
    public void screensOldCacheFileIsMergedIntoTheSharedOneThenDeleted() throws Exception {
        // Builds the older map in memory and saves it under OLD_CACHE, so only the file remains
        // once it is unregistered.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setFilePath(SONG, "/sdcard/song.mp3");
        old.setDownloaded(SONG, true);
        AudioCacheService.registerCache(OLD_CACHE, old);
        start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", OLD_CACHE));
        waitFor(() -> last("AudioCacheSaver.broadcast.SAVED") != null);
        AudioCacheService.registerCache(OLD_CACHE, null);

        // What a screen does once bound; the shared file does not exist yet.
        AudioCacheService cache = create(AudioCacheService.class, null).get();
        // A record made before the first file is set moves into that file's map.
        cache.setPlaybackPosition(PAGE, 42);
        // The shared file doesn't exist yet. The record set just above has to survive this switch
        // and the merge that follows.
        cache.changeFile(CACHE);
        cache.mergeAndDelete(OLD_CACHE);
        // Set after the merge is queued but before the loader runs, so the merge must keep it.
        cache.setStatus(PAGE, CacheItem.CacheState.QUEUED);
        // The merge starts the loader twice. Both intents go to one loader instance, with start
        // ids 1 and 2, in the order they were started.
        ServiceController<AudioCacheLoader> loader =
                create(AudioCacheLoader.class, nextStarted()).startCommand(0, 1);
        loader.withIntent(nextStarted()).startCommand(0, 2);
        // The old file's deletion marks the end of the merge.
        waitFor(() -> !app.getFileStreamPath(OLD_CACHE).exists());
        // The merged map holds both the old file's entry and the record made before the switch.
        assertEquals("/sdcard/song.mp3", cache.getCacheItem(SONG).filePath);
        assertTrue(cache.getCacheItem(SONG).downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(PAGE).state);
        assertEquals(42, cache.getCacheItem(PAGE).playbackPosition);
        assertTrue(AudioCacheService.findCache(CACHE).hasLocalFile(SONG));
        assertNull(AudioCacheService.findCache(OLD_CACHE));
        // Merging a file that is already gone starts no service.
        cache.mergeAndDelete(OLD_CACHE);
        assertNull(nextStarted());
    }
}
