/*
 * Runs playlist jobs on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with track arrays from resources, and saves the current playlist to a file,
 * choosing the job from the intent's action. Each job reports its outcome through local broadcasts
 * and records its progress with setStatus, which keeps the status in a field and also writes it to
 * SharedPreferences so other components can query it through readStatus. The static loadedPlaylist
 * is shared by all jobs: a successful load or expand replaces it, and later expand and save jobs
 * read it. Cancel intents are handled on the main thread in onStartCommand, so they can reach a
 * job that is still running.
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

public class Audio496273_PlaylistManager extends IntentService {

    /**
     * Shared across service instances; expand and save work on whatever this holds when they
     * start, so a load (or setLoadedPlaylist) has to come before them.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set in onCreate; every broadcast method relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio496273_PlaylistManager() {
        super("Audio496273_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, so a save that is under way is not marked
     * cancelled when the service is destroyed; the expander is cancelled whatever the status is.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach the loader or
     * expander while onHandleIntent is still busy with another job.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent lets it pass without doing
        // anything.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age is 24 hours; createLoadIntent sends 0, which
                // turns the age check off.
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_PLAYLIST_MILLISECS);

                Playlist playlist = null;
                // A null or empty filename gives an error broadcast that carries only the status,
                // because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancel that arrives during the load wins even if
                    // a playlist came back: the status loadPlaylist set, possibly FRESH, is
                    // overwritten by CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // throws for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, so with the flag
                // set, savePlaylist runs and ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Read once into a local, so a later change to the static field does not affect
                // this job.
                Playlist toExpand = loadedPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts sent after the build can still name the playlist.
                String id = toExpand.id;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else {
                    if (toExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and folder and
                            // gets its existing track arrays before setTrackData receives the
                            // arrays read from resources.
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.files = toExpand.files;
                                expander.titles = toExpand.titles;
                                expander.descriptions = toExpand.descriptions;
                                expander.trackTypes = toExpand.trackTypes;
                                expanded = expander
                                        .setTrackData(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // Checked after build because a cancel from onStartCommand can arrive while the
                // builder is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(toExpand);
                        if (expanded != null) {
                            // Besides sending the broadcast, this makes the expanded playlist the
                            // shared loadedPlaylist, which a later save job will use.
                            broadcastPlaylistExpanded(expanded);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the broadcast, so the status
                            // moves from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With nothing loaded, this is null and savePlaylist reports ERROR_SAVING.
                Playlist toSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough. If the loader
     * was cancelled without failing, neither branch runs and the status stays LOADING, and
     * onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. Example:
                // maxAge is 86,400,000 ms and the file was modified 25 hours earlier, so age is
                // 90,000,000 ms; that is more than maxAge, so the status becomes STALE and null is
                // returned.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // A maximum age of 0 or less accepts any file; otherwise a negative age,
                    // meaning the file is dated after now, counts as stale.
                    if (maxAgeMillisecs <= 0
                        || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every failure ends in ERROR_SAVING plus an error broadcast carrying the filename: a null
     * playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader field is replaced so that onDestroy sees this save, and the SAVING
                // status set just above keeps onDestroy from cancelling it.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        saved = true;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError reads the status field, so setStatus has to be called before any error
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the stored status is already current when the
                // job moves on to broadcasting.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf would throw on a name that is not a
     * constant, but setStatus only ever stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * These helpers read the stored value, which stays in place after the service stops, so they
     * report the last status that was written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes the load accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio496273_PlaylistManager.ACTION_LOAD, null, context,
                Audio496273_PlaylistManager.class);
        i.putExtra(Audio496273_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio496273_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio496273_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The shared playlist is replaced before the broadcast goes out, so receivers can fetch it
     * with getLoadedPlaylist; the intent itself carries only the filename and the id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);;
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);;
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The intent carries the name of the current status; the filename and the id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The action strings are private, so outside code has to rebuild them from getActionPrefix to
     * address or filter these intents.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long DEFAULT_MAX_AGE_PLAYLIST_MILLISECS = 1000l * 60l * 60l * 24l; // 24h

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A single preferences file, written by storeStatus and read by readStatus under the key
     * "STATUS".
     */
    private static final String PREFS_NAME = "com.quavanor.dangdutkoplo.Audio496273.PlaylistManager";

    public static String getActionPrefix() {
        return "com.quavanor.dangdutkoplo.Audio496273.PlaylistManager.";
    }
}
