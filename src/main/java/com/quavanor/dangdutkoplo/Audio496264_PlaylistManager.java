/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome as a local broadcast. A CANCEL intent is seen
 * first in onStartCommand on the main thread. There it raises a flag and cancels the loader or
 * builder the worker may be using, which is why those fields and the status are volatile. Every
 * status change goes through setStatus and is mirrored to private SharedPreferences, so the static
 * helpers can report progress to other components. The last loaded or expanded playlist sits in a
 * static field that EXPAND and SAVE read.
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

public class Audio496264_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread through setStatus and read on the main thread by onDestroy. Its
     * name goes into the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. savePlaylist replaces it, so onDestroy uses the
     * status to tell a save from a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND, kept so the main thread can cancel it mid-build; it stays set
     * after the build finishes.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Raised by a CANCEL intent and not cleared again in this service instance, so a later LOAD or
     * EXPAND handled before the service stops reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all service instances and callers. It is set after a successful load or expand and
     * by callers of setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio496264_PlaylistManager() {
        super("Audio496264_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its loader is left untouched; only a pending or running load is
        // marked cancelled. The builder is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING
         && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs the same cancellation checks
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the single worker thread, so LOAD, EXPAND and SAVE never overlap. Each branch
        // sets its in-progress status first so the static helpers see the work.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is 86,400,000 ms, that is 24 hours.
                // createLoadIntent sends 0, which turns the age check off in loadPlaylist.
                final long maxAgeMsec = intent.getLongExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, and then the error broadcast carries no FILENAME
                    // extra.
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMsec);
                    // The result is dropped if the CANCEL flag is up or either worker object
                    // reports cancelled. The expander may be one left over from an earlier EXPAND
                    // in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        // A null result carries its reason in the status extra: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        // A load cancelled midway returns null with the status still LOADING, and
                        // this line replaces that status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist. It builds a new one with the same id and
                // folder, plus tracks read from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final Playlist original = playlist;
                    final String playlistId = playlist.id;
                    // All four ids must be given. An absent extra yields 0, which is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResource = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResource = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResource = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResource = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
                    // An empty filename or a missing flag means no save. A null filename passes
                    // this test, so with the flag set savePlaylist is reached and reports
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A pending CANCEL stops the work here, before any builder is made, and the
                    // report carries the id but no filename.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Stored in the field before building, so CANCEL or onDestroy on the
                            // main thread can cancel it while build runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResource);
                                final String[] titles = resources.getStringArray(titlesResource);
                                final String[] descriptions = resources.getStringArray(descriptionsResource);
                                final String[] trackTypes = resources.getStringArray(trackTypesResource);
                                // The expanded playlist keeps the original's files, titles,
                                // descriptions and trackTypes.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                playlist = expander.setTrackData(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancelled builder reports CANCELLED_EXPANDING
                    // even if build still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus((PlaylistStatus.CANCELLED_EXPANDING));
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the original before the static field is
                        // replaced, so during this call getCurrentPlaylist still returns the
                        // original.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING, each with its own broadcast.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
                // If there is no current playlist, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough.
     * Otherwise it returns null, and the status is STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMsec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading does not add to the file's age.
                final long nowMsec = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMsec = nowMsec - loader.lastModified;
                    // Example: with the 86,400,000 ms default and a file last modified 90,000,000
                    // ms ago, the age exceeds the limit and the status is STALE. A negative age,
                    // meaning a modification time after now, is also STALE. A limit of 0 or less
                    // accepts any age.
                    if (maxAgeMsec > 0 && (ageMsec < 0 || ageMsec > maxAgeMsec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller stores it as
                        // current and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after SAVED and its broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast. The new
     * loader replaces the field, and onDestroy, seeing SAVING, leaves it alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy change together. commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. Otherwise it returns the last status setStatus
     * wrote, which stays in place after the service stops. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                cw.getSharedPreferences("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the stored status, so any component can use them without a reference to
     * the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.LOAD",
                null, context, Audio496264_PlaylistManager.class);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The STATUS extra is read from the field at send time, so callers set the status before
     * calling. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The common start of the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.";
    }
}
