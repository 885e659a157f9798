/*
 * Keeps an in-memory map of audio cache entries keyed by URL and persists it to named cache files.
 * It does the work through helper services: AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater handle the files, and FileDownloader fetches audio. Their results come back as
 * local broadcasts to four inner receivers, which update the current map, adjust download counters
 * and re-broadcast AudioCache.broadcast.* actions to the rest of the app. The receivers share
 * state through currentCache, currentFileName, the name guards for the save and load in flight,
 * and activeDownloads with pendingDownloads, which keep the foreground notification alive. A
 * static registry lets maps outlive a service instance. onCreate must run before commands, because
 * it sets up the broadcaster and the listeners that every later step uses.
 */
package com.quavanor.dangdutkoplo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service.
     * registerCache creates it lazily, so it stays null until the first registration. The
     * concurrent map tolerates access from other components.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;
    /**
     * changeFile reads the empty value to decide whether the first named file should absorb the
     * entries gathered so far.
     */
    private String currentFileName = "";  //empty string means no cache file has been set yet
    /**
     * Name of the save now in flight. startSave refuses a second save under the same name, and the
     * saver receiver only acts on results whose name matches this value, then resets it to empty.
     */
    private String pendingSaveName;
    /**
     * hasUnsavedChanges compares these two times. For example, a change at 1000 and a save at 1500
     * means nothing is unsaved; a later change at 1600 makes it unsaved again.
     */
    private long lastSaveTime;
    /**
     * Set on every status change reported by the map, and after each load or merge, so that the
     * next saveIfChanged writes the data.
     */
    private long lastChangeTime;
    /**
     * When non-empty, the saver receiver starts this load once the pending save ends in any way;
     * startLoad clears it when it starts the same name.
     */
    private String queuedLoadName = "";
    /**
     * Name of the load in flight. It blocks a duplicate startLoad for that name and lets the
     * loader receiver ignore results for other names.
     */
    private String loadingName;
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast for each status change.
     */
    private AudioCacheApi.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them works before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads that raised the foreground notification. Each one that ends lowers it,
     * and the value is clamped at zero; reaching zero triggers a save and drops the foreground
     * state.
     */
    private int activeDownloads;
    /**
     * URLs started here or reported as downloading. The set is lazily created and reset to null
     * when it empties, so every check must handle null.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns deletion results reported by a map into DELETED broadcasts, or into ERROR broadcasts
     * carrying a localized message. It must be declared above currentCache, because field
     * initializers run in order and would otherwise pass null.
     */
    private AudioCacheMap.DeletionListener deleteCallback = new AudioCacheMap.DeletionListener() {
        @Override
        public void onDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Built at construction, before onCreate; the status listener is attached only in onCreate,
     * once localBroadcast exists for it to use.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    /**
     * For each status change, it stamps lastChangeTime to mark unsaved data, broadcasts
     * STATUS_CHANGE with the state's enum name and the file key, and then forwards the change to
     * statusListener if one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FILE", filename);
            localBroadcast.sendBroadcast(broadcastIntent);
            if (statusListener != null) statusListener.onStatusChanged(filename, status);
        }
    };

    public AudioCacheService() {
    }

    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen and silent, and its id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensures a real map exists even if the field was cleared or holds the shared EMPTY
        // instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
        }
        // Attached here rather than at construction, because the listener broadcasts through
        // localBroadcast, which has just been set.
        currentCache.statusListener = mapStatusListener;
        // Each receiver is registered once per instance; onDestroy unregisters it and nulls the
        // field. This one listens for FileDownloader progress and outcome broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Resets the save guard so that the first save of this instance is not blocked.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Resets the load guard so that the first load of this instance is not blocked.
                loadingName = "";
            }
        }
        // Listens for the results of AudioCacheUpdater, which records downloads in cache files
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /** The service is starting, due to a call to startService() */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Actions other than the ones below, including START and
        // SET_ITEM, do nothing beyond keeping the service started.
        String action = intent.getAction();
        if (action.equals("com.quavanor.dangdutkoplo.AudioCache.action.START")) {
            //nothing to do
        } else if (action.equals("com.quavanor.dangdutkoplo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
            // Falls back to the current file name when the extra is missing or empty. If both are
            // empty, startSave ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.quavanor.dangdutkoplo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoad ignores an empty name or a name that is already loading.
            startLoad(fileName);
        } else if (action.equals("com.quavanor.dangdutkoplo.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if (action.equals("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD")) {
            String fileUrl = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT");
            // The URL, flags and autoplay PendingIntent are passed through unchanged; the boolean
            // result is not used here.
            startDownload(fileUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quavanor.dangdutkoplo.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
            deleteCachedFile(fileUrl);
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call adds one active download. startForeground reuses the same notification id, so
     * further downloads update one notification instead of adding more. The receivers undo the
     * count as each download ends.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current name only when data changed since the last save; startSave ignores
     * an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentCache);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Requires a non-empty name and a map. Starting a save under a different name overwrites
     * pendingSaveName, so results for the earlier save are then ignored by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the name, so the map is registered under that name
            // before the saver starts.
            registerCache(filename, cache);
            intent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
            pendingSaveName = filename;
            // On Android O and later the saver is started as a foreground service.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is empty or the same load is already
     * running. The outcome comes back through AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
            loadingName = filename;
            startService(intent);

            //clear queued load
            if (filename.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    // Registers a cache map under its file name, or removes the entry when the map is null.
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, so nothing is ever registered under an empty key.
        if (filename != null && filename.length() > 0) {
            if (cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<>();
            }
            if (cacheMapsByName != null) {
                if (cache != null) {
                    cacheMapsByName.put(filename, cache);
                } else {
                    cacheMapsByName.remove(filename);
                }
            }
        }
    }

    // Note this only checks the live in-memory registry.
    public static AudioCacheMap findCache(String filename) {
        // Returns null for an empty name, before any registration, or when nothing is stored under
        // the name.
        if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
            return cacheMapsByName.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then merges the current entries into that map, makes it current and deletes the other file.
     * Names marked not found earlier, and the current name, are skipped. loadingName is not
     * touched, so this runs beside normal loads.
     */
    public final void mergeAndDelete(String otherFilename) {
        if (otherFilename.length() > 0) {
            //only attempt this if it's not marked as not found
            if (isMarkedNotFound(this, otherFilename)) {
                //do nothing
            } else if (otherFilename.equals(currentFileName)) {
                //the current file is not merged into itself
            } else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", otherFilename);
                intent.putExtra("com.quavanor.dangdutkoplo.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Registers the current map under its name before saving, so the saver can find it and a later
     * switch back reuses it from memory.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * With no registered map, a new one becomes current, holding the outgoing entries when merge
     * is set, and the file loads asynchronously. The later LOADED result calls back here with
     * merge set, because the name then equals currentFileName. A registered map gets this
     * instance's listeners again, since it may come from an earlier instance.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap existing = findCache(filename);
        if (existing == null) {
            // No map is registered under the name, so a fresh one replaces the current map and the
            // file is read in the background.
            AudioCacheMap outgoing = currentCache;
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            if (merge && outgoing != null) {
                currentCache.merge(outgoing);
            }
            currentCache.statusListener = mapStatusListener;
            registerCache(filename, currentCache);
            // The load result arrives later as a broadcast; by then currentFileName, set at the
            // end of this method, equals filename, so the loader receiver accepts it.
            startLoad(filename);
        } else {
            // A registered map may still carry listeners from an earlier service instance, or none
            // after onDestroy, so this instance's callbacks are attached again.
            existing.deletionListener = deleteCallback;
            existing.statusListener = mapStatusListener;
            if (merge && currentCache != null && existing != currentCache) {
                existing.merge(currentCache);
            }
            currentCache = existing;
        }
        // Updated last, after either branch; the asynchronous LOADED check relies on this name.
        currentFileName = filename;
    }

    /**
     * An empty name is ignored and the current name is a no-op. Example: with no file set,
     * changeFile("a") merges the existing entries into "a"; a later changeFile("b") saves "a" and
     * switches to "b" without merging. If currentCache is null, as after onDestroy, it switches
     * without merging.
     */
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // The outgoing map stays registered after this save, so returning to this file
                    // reuses it instead of reloading it.
                    persistCurrent();
                } else {
                    //no cache file set yet, so merge the current entries into the new one
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times are zero on a fresh instance, so nothing counts as unsaved until the first
        // status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; adding a URL that is already present changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPendingDownload(String url) {
        // Null-safe: a null set or a null URL returns false.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * One builder is shared by all downloads and cached after first use. Callers set the content
     * text before each build, and progress updates mutate the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true at once for a URL already pending, without a second notification or count.
     * Otherwise the download counts and the notification shows once the downloader is started.
     */
    public final boolean startDownload(final String url, boolean overwrite, boolean playAfterDownload, PendingIntent playAction) {
        // Checked before the cache lookup, so a second request for a URL in flight returns at
        // once.
        if (isPendingDownload(url)) {
            return true;
        }
        if (currentCache != null && url != null && url.length() > 0) {
            //check if already in target location
            if (! overwrite && currentCache.hasLocalFile(url)) {
                String path = currentCache.getFilePath(url);
                if (new File(path).exists()) {
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    if (playAfterDownload && playAction != null) {
                        try {
                            // A cancelled PendingIntent is ignored; the result is still true.
                            playAction.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                } else {
                    //cache out of sync, re-download
                }
            }

            // Without external write access, nothing changes and the method returns false.
            if (CachePrefs.canWriteExternal()) {
                //mark queued
                currentCache.setStatus(url, CacheItem.CacheState.QUEUED);

                //create cache folder
                File cacheDir = new File(currentCache.getDirectory());
                // The result is ignored; an existing directory is fine.
                cacheDir.mkdirs();

                //assign the download path
                currentCache.setFilePath(url, currentCache.newFilePath(url));

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", url);
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", currentCache.getFilePath(url));
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", playAfterDownload);
                // Tags the download with the cache file active now; the downloader receiver
                // compares it with currentFileName to decide which file the result belongs to.
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.TIMESTAMP", System.currentTimeMillis());
                //pass a pending intent to play the file once downloaded
                if (playAction != null) {
                    downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT", playAction);
                }
                // The caller's overwrite flag only decides whether the cached copy is skipped
                // above; the downloader always gets false.
                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.OVERWRITE", false);

                // Lets the downloader reject an HTML page served in place of audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.quavanor.dangdutkoplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The count and foreground notification come before the downloader starts, so a
                // result that arrives quickly still finds a count to lower.
                showDownloadNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The outcome comes back as a
     * FileDownloader CANCELLED broadcast, which sets the status and lowers the counters.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.quavanor.dangdutkoplo.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.quavanor.dangdutkoplo.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the map records a local file, even if the path is empty or the
     * deletion later fails. The deletion runs as an asynchronous FileDeleteTask whose result is
     * reported by broadcast. It returns false without external write access or without a recorded
     * file.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (CachePrefs.canWriteExternal()) {
                if (currentCache.hasLocalFile(key)) {
                    final String path = currentCache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            //delete the cached file
                            FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // Success clears the downloaded flag and resets the status
                                        // to READY, so the entry remains but no longer points to a
                                        // file.
                                        currentCache.setDownloaded(key, false);
                                        currentCache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteFile.execute(path);
                        } else {
                            //file is already deleted
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This getter and the delegates below act on the current map only. After onDestroy nulls it,
     * getters return "", CacheItem.empty() or false, and setters do nothing.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Reports whether the current map contains the key at all, not the downloaded flag that
     * setFlagged changes.
     */
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        } else {
            return false;
        }
    }

    public final boolean hasLocalFile(String key) {
        if (currentCache != null) {
            return currentCache.hasLocalFile(key);
        } else {
            return false;
        }
    }

    public final void setFlagged(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    public final void setSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setStatusAndSize(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        } else {
            return "";
        }
    }

    public final void setPlaybackPosition(String key, int position) {
        if (currentCache != null) {
            currentCache.setPlaybackPosition(key, position);
        }
    }

    public final String getPartialPath(String key) {
        if (currentCache != null) {
            return currentCache.getPartialPath(key);
        } else {
            return "";
        }
    }

    public void onDestroy() {
        // Receivers are unregistered first, so no result from a helper reaches this destroyed
        // instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save guard lets the final save below start even if an earlier one was
            // still in flight.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is nulled, because the save passes the current map.
        saveIfChanged();
        if (currentCache != null) {
            // The map may still be held by the static registry, so detaching the listeners keeps
            // it from calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deletionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /** A client is binding to the service with bindService() */
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    /** Called when all clients have unbound with unbindService() */
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Re-broadcasts a finished download with its source URL and local path; both receivers use it.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when startDownload finds the file already on disk, so clients can act on the path
     * without a download.
     */
    private void broadcastAlreadyInCache(String uri, String existingPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", existingPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces a completed load or merge under the given cache file name.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Error carrying both a message and the key it concerns.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FILE", key);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheUpdater results, which the downloader receiver starts for downloads that
     * belong to another cache file. SAVED may fire the play action and always re-broadcasts
     * DOWNLOADED. CANCELLED and ERROR only settle the counters, and only for URLs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.PATH");
                    boolean shouldPlay = intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
                    if (shouldPlay) {
                        PendingIntent playAction = intent.getParcelableExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT");
                        if (playAction != null) {
                            try {
                                playAction.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URL lowers the count, matching the one increment made when
                    // its notification was shown.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last download ends, the count is clamped at zero, changes are
                        // saved, and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        //not a pending download, just re-broadcast it
                        broadcastDownloaded(key, path);
                    }

                }
            } else if ("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.KEY");
                // Keys that are not pending are ignored, so a duplicate result cannot lower the
                // count twice.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.quavanor.dangdutkoplo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Applies FileDownloader results to the current map. A result is accepted when it was tagged
     * with the current cache file name or when the current map already contains the URL. Results
     * from other files still reach the updater on DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.AUDIO_CACHE_FILENAME");
            // The filename extra is the cache file that was current when the download started, as
            // set in startDownload.
            boolean sameFilename = filename != null && filename.equals(currentFileName);
            if ("com.quavanor.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
                // Marks the entry as downloading and records the URL as pending, so downloads
                // started elsewhere are tracked too; no count is added here.
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
            } else if ("com.quavanor.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFilename || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.TO_PATH");
                        // The flag and the status are both set, so isDownloaded-style checks and
                        // status listeners agree.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean shouldPlay = intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);

                        if (shouldPlay) {
                            PendingIntent playAction = intent.getParcelableExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT");
                            if (playAction != null) {
                                try {
                                    playAction.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //not much can be done about this
                                }
                            }
                        }

                        // Computed before the URL leaves the pending set; afterwards
                        // isPendingDownload would be false and the count would never drop.
                        boolean hasActiveDownload = sameFilename || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);
                        if (hasActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater, whose result comes back through
                    // AudioCacheUpdaterReceiver. If the branch above already ran, the URL has left
                    // pendingDownloads, so that result only re-broadcasts.
                    if (! sameFilename) {
                        //record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.quavanor.dangdutkoplo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the original extras, including the autoplay ones, travel
                                // on to the updater, and the three below override or add to them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.quavanor.dangdutkoplo.extra.KEY", fromUri);
                            updateIntent.putExtra("com.quavanor.dangdutkoplo.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
                // Progress only updates the notification; status and counters stay unchanged.
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.quavanor.dangdutkoplo.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.quavanor.dangdutkoplo.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.TO_PATH");
                    String shortPath = "";
                    if (path != null) {
                        // Keeps the last path segment for display, trying '/' and then '\'. For
                        // example, "/sdcard/cache/abc.mp3" shows as "abc.mp3", and a path without
                        // separators shows whole.
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = path.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            shortPath = path.substring(slashPos + 1);
                        } else {
                            shortPath = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Same id as the foreground notification, so this replaces its text and
                    // progress bar.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quavanor.dangdutkoplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
                // The status becomes CANCELLED even for entries that are not pending; only pending
                // or same-file downloads lower the count.
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (sameFilename || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            } else if ("com.quavanor.dangdutkoplo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");
                    // Forwards the downloader's message when it has one, otherwise sends the
                    // generic error.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMsg);
                    } else {
                        broadcastError();
                    }
                    if (sameFilename || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only on results for the save in flight. Every outcome clears pendingSaveName and starts
     * any load queued behind the save; only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Stamped when the result arrives, so any change made while the save ran, with
                    // an earlier time, counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quavanor.dangdutkoplo.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quavanor.dangdutkoplo.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcastIntent);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. A LOADED with MERGE_AND_DELETE comes from mergeAndDelete and folds
     * the current entries into the other file's map, which takes over under the current name. A
     * normal LOADED is applied only if its file is still current. Errors and cancellations clear
     * loadingName when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.MERGE_AND_DELETE", false)) {
                        boolean removeSuccess = false;
                        //returned result is for some other cache file
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentFileName)) {
                            //merge the current cache into the loaded one and make it current
                            AudioCacheMap existing = findCache(filename);
                            if (existing != null) {
                                if (existing != null) {
                                    existing.deletionListener = deleteCallback;
                                    existing.statusListener = mapStatusListener;
                                    if (existing != currentCache && currentCache != null) {
                                        existing.merge(currentCache);
                                    }
                                    currentCache = existing;
                                    // Registers the merged map under the current name, so the
                                    // current file now refers to the combined entries.
                                    registerCache(currentFileName, currentCache);
                                }

                                // The other file's stored copy sits in the app's private files
                                // directory; it is deleted asynchronously and its result is
                                // ignored.
                                java.io.File cacheFile = getFileStreamPath(filename);
                                final String savePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    //actually delete file
                                    FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            //the result is not needed here
                                        }
                                    });
                                    deleteFile.execute(savePath);
                                }

                                // Marks the name in preferences, so future mergeAndDelete calls
                                // skip it.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
                                    // Removes the merged file's entry from the registry so it
                                    // cannot be switched back to from memory.
                                    cacheMapsByName.remove(filename);
                                }
                                removeSuccess = true;
                            }
                        }
                        if (removeSuccess) {
                            // Marks the merged data as unsaved so the next saveIfChanged writes it
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingName = "";
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                // For a merge request a missing file is only marked, so it is not tried again;
                // loadingName is left alone.
                if (intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.quavanor.dangdutkoplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FILENAME");
                // Errors from merge requests are ignored; only the load in flight reports an
                // error.
                if (! intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }

    }

    /**
     * Stores a flag under "notfound_" plus the file name in private preferences, so "songs"
     * becomes "notfound_songs". Empty names are skipped, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same preference key; a missing key or an empty name gives false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Static so the field initializer can call it before onCreate; every map built here gets the
     * same limit.
     */
    static int getMaxCacheSize() {
        return 1024;
    }
}
