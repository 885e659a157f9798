/*
 * Runs playlist jobs in the background. Callers start the service with load, expand or save
 * intents, and each one is handled in turn on a worker thread. A cancel intent is caught on the
 * main thread before it is queued, so it can stop the job in progress. Loading reads a file
 * through a PlaylistLoader and keeps the result in a static playlist shared with the rest of the
 * package. Expanding adds string-array resources to that playlist through a PlaylistBuilder and
 * can then save it, and saving writes it back through a new loader. Each step records a
 * PlaylistStatus in a field and in private shared preferences, which the static query methods
 * read, and outcomes go out as in-process local broadcasts.
 */
package com.quavanor.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496279_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX =
            "com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named after the prefix
     * itself; the status lives there under the STATUS key.
     */
    public final static String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    public final static String PLAYLIST_LOADED =
            "com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED =
            "com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED =
            "com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED =
            "com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ERROR =
            "com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.ERROR";
    private final static String EXTRA_FILES_RES_ID =
            "com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Every outcome broadcast goes through this manager, so receivers must be registered in the
     * same process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Status of the current job, mirrored to shared preferences by setStatus and read back by
     * broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded or expanded playlist outlives each service instance and stays readable
     * through getPlaylist; load and expand replace it only on success.
     */
    private static Playlist playlist;
    /**
     * Holds the loader of the most recent load or save; the main thread reads it on cancel and
     * destroy to stop a running read.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder of the most recent expansion, kept so that a cancel or onDestroy can stop it while
     * build() runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    public Audio496279_PlaylistManager() {
        super("Audio496279_PlaylistManager");
    }
    /**
     * Lets other package classes install a playlist directly; expansion and saving only ever work
     * on this static playlist.
     */
    static void setPlaylist(Playlist p) {
        playlist = p;
    }
    static Playlist getPlaylist() {
        return playlist;
    }
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in onHandleIntent uses this, and onCreate runs before the first intent
        // is delivered, so the manager is ready in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Stops playlist loading, if we need to do.
        if (status!=PlaylistStatus.SAVING && store!=null && (store.isRunning() || store.isPending())) {
            // The save path reuses the store field, so the SAVING check keeps a save in progress
            // from being marked cancelled.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stops playlist building, if we need to do.
        if (builder!=null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    // Defines the processing applied to each intent when the service receives
    // an asynchronous startService() call.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as an intent arrives, while
            // onHandleIntent only sees it after earlier queued jobs, so cancellation must act here
            // to reach the running job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (store!=null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stops playlist building, if we need to do.
                if (builder!=null) {
                    builder.cancel();
                }
                // Stops service immediately (when all intended intents are handled).
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when its turn comes, onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio496279_PlaylistManager.EXTRA_FILENAME);
                // When the extra is missing, the limit is 86400000 ms, one day; createLoadIntent
                // always passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra(Audio496279_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { // Not null
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Broadcasts the default action if the thread has not been cancelled
                    if (!cancelled && (store==null || !store.isCancelled()) &&
                    (builder==null || !builder.isCancelled())) {
                        if (p == null) { // not found or impossible to load
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status (NOT_FOUND, STALE or ERROR_LOADING) tells receivers why
                            // nothing was loaded.
                            i.putExtra(Audio496279_PlaylistManager.EXTRA_STATUS, status.name());
                            i.putExtra(Audio496279_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        } else { // Load succeed
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist=p;
                                i.putExtra(Audio496279_PlaylistManager.EXTRA_FILENAME, filename);
                                i.putExtra(Audio496279_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        }
                    } else {
                        // Reached when the cancel flag is set or the loader or last builder
                        // reports cancellation; this overwrites any status that loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion starts from the static playlist of an earlier load or setPlaylist;
                // without one it fails with ERROR_EXPANDING and an error broadcast with no extras.
                Playlist toExpand = playlist;
                String playlistId = null;
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                    intent.getStringExtra(Audio496279_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(
                    Audio496279_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (toExpand!= null) {
                            final Resources r=getResources();
                            if (r!=null) {
                                builder = new Playlist.PlaylistBuilder(toExpand.id, toExpand.folder);
                                if (builder != null) {
                                    String[] items = r.getStringArray(fileResId);
                                    String[] titles = r.getStringArray(titleResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // The builder is given the current playlist's track arrays
                                    // before setTrackData receives the four resource arrays.
                                    builder.files = toExpand.files;
                                    builder.titles = toExpand.titles;
                                    builder.descriptions = toExpand.descriptions;
                                    builder.trackTypes = toExpand.trackTypes;
                                    
                                    expanded = builder.setTrackData(items, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // toExpand cannot be null here, because this branch lies inside the
                        // toExpand != null check.
                        broadcastError(null, toExpand.id);
                        return;
                    }
                    
                    // A cancel that arrives during build() is caught here through the builder
                    // rather than through the flag checked above.
                    if (builder!= null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion, because the static
                        // field is replaced only after this call.
                        AudioService.onPlaylistExpanded(toExpand);
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expanded;
                        i.putExtra(Audio496279_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(i);
                        // The expanded broadcast goes out first, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else { // Error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio496279_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever the static playlist holds; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    /**
     * Handle load of the playlist in the background thread. Reports parameter status for
     * error broadcasts.
     *
     * @param filename name of the file to read
     *
     * @return the loaded Playlist, or null if it was not found, is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled read leaves the status as it is and returns null; a failed one sets
                // ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with maxAge 86400000 and a file written two hours before now, the
                    // age is 7200000, within the limit, so the status is FRESH. A lastModified
                    // later than now gives a negative age, which counts as STALE unless maxAge is
                    // 0 or less.
                    long lastModified = now - store.lastModified;
                    if (maxAge <= 0 || (lastModified >= 0 && lastModified <= maxAge)) {
                        p = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh load notifies AudioService; for a stale file the playlist
                        // is never built and null is returned.
                        AudioService.onPlaylistLoaded(p);
                    } else { // Older file
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, which gives a
                // missing file its own NOT_FOUND status, distinct from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    private void savePlaylist(Playlist p, String filename) {
        // Both the save action and an expansion with saving come here; a missing playlist or
        // filename ends in ERROR_SAVING and an error broadcast.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written and takes over the shared store field,
            // which is why onDestroy checks for SAVING before cancelling.
            store = new Playlist.PlaylistLoader(p);
            if (store == null) return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is written through, so other components can follow progress with
        // getStatus while the service runs or after it stops.
        storeStatus(STATUS, status);
    }
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so the stored status is in
                // place before the job continues.
                prefsEditor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN until the service has stored a status; otherwise the stored name is mapped
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            ret = (PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())));
        }
        return ret;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    /**
     * Builds a LOAD intent for startService; the max age of 0 means any file that is found is
     * accepted, whatever its age.
     */
    static Intent createLoadIntent(Context contextWrapper, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, contextWrapper,
                        Audio496279_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after store.save has returned without an IOException.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share the ERROR action, so receivers tell them apart by this status name,
        // for example ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when known, so receivers must allow for
        // either extra to be absent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
