/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. onStartCommand acts on CANCEL at
 * once by flagging the running loader or builder, while onHandleIntent dispatches LOAD, EXPAND and
 * SAVE. The static currentPlaylist links the steps: a successful load or expansion sets it, and
 * EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist call must come first. Each status
 * change goes both into a volatile field and into private shared preferences, which the static
 * helpers read so other components can query progress.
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

// Intent service that loads, expands and saves playlists in the background
public class Audio496276_PlaylistManager extends IntentService {
    // Status is also stored in the preferences, so it can be read
    // from outside the service (see readStatus()).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent assigns and uses them on the worker thread; savePlaylist reuses the loader
     * field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance, which the IntentService stops once its queue is
     * empty; callers can seed it with setCurrentPlaylist before sending EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        // Every action, broadcast and preference-file name is built from this prefix; the trailing
        // dot is removed to form the preferences name.
        return "com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.";
    }

    public Audio496276_PlaylistManager() {
        super("Audio496276_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving because savePlaylist stores its save loader in the
        // same field, and marking it cancelled would target the save rather than a load.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    // intent, flags, startId
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Cancellation is handled here, before the intent
        // gets queued behind the work in progress.

        if (intent != null) {
            final String action = intent.getAction();

            // The CANCEL intent is still passed to super below, so it is queued too;
            // onHandleIntent then reaches the empty CANCEL branch and does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; the IntentService worker keeps running the current
                // onHandleIntent call, which sees the flags and reports CANCELLED_LOADING or
                // CANCELLED_EXPANDING.
                stopSelf();
            }
        }

        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before validating the filename, so readStatus reports LOADING even for a
                // request that fails at once.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                86400000L);

                if (filename == null
                    || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result alone does not say why; the status that loadPlaylist left
                // (NOT_FOUND, STALE, ERROR_LOADING) tells the branches below apart. Cancellation
                // is checked first, so a cancelled load is always reported as an error broadcast,
                // even if a playlist came back.
                p = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that reacts by requesting
                    // EXPAND or SAVE finds this playlist.
                    currentPlaylist = p;
                    i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcaster.sendBroadcast(i);
                } else {
                    // Playlist not found, stale or unreadable
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives receivers the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last successful LOAD or EXPAND, or
                // setCurrentPlaylist, left behind.
                p = currentPlaylist;

                if (p == null) {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String pid = p.id;
                    final Playlist original = p;
                    // Each resource id defaults to 0 when the extra is absent, and the ids are
                    // passed unchanged to getStringArray below.
                    int filesId = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID",
                                                     0);
                    int titlesId = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID",
                                                      0);
                    int descriptionsId = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                            0);
                    int trackTypesId = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                          0);
                    String savePath = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
                    // A null save path passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(savePath) && intent.getBooleanExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                                   false));
                    Resources r;
                    String[] paths;
                    String[] titles;
                    String[] descriptions;
                    String[] types;

                    if (cancelled) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null;
                        return;
                    } else if (p != null && (r = getResources()) != null) {
                        // Kept in a field so CANCEL and onDestroy() can reach the build while it
                        // runs. The track arrays are copied from the loaded playlist.
                        expander = new Playlist.PlaylistBuilder(p.id, p.folder);
                        paths = r.getStringArray(filesId);
                        titles = r.getStringArray(titlesId);
                        descriptions = r.getStringArray(descriptionsId);
                        types = r.getStringArray(trackTypesId);
                        expander.files = p.files;
                        expander.titles = p.titles;
                        expander.descriptions = p.descriptions;
                        expander.trackTypes = p.trackTypes;
                        // The resource arrays are handed to the builder in the same order as the
                        // copied playlist arrays: paths, titles, descriptions, types.
                        p = expander.setTrackData(paths,
                                               titles,
                                               descriptions,
                                               types)
                                    .build();
                    } else {
                    	p = null; // To cause the "ERROR_EXPANDING" status update further below
                    }

                    // Checked before the result, so a build that was cancelled from the main
                    // thread is reported as cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (p != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Passes the playlist as it was before expansion; the expanded result
                        // becomes currentPlaylist just below.
                        AudioService.onPlaylistExpanded(original);

                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcaster.sendBroadcast(i);

                        // The save runs only after the EXPANDED broadcast, so receivers first get
                        // the expanded id and then, separately, PLAYLIST_SAVED or ERROR.
                        if (save) {
                            savePlaylist(p, savePath);
                        }
                    } else {
                    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                p = currentPlaylist;

                String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
                // No null check here; savePlaylist handles a missing playlist or filename by
                // reporting ERROR_SAVING.
                savePlaylist(p, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a saved playlist, unless it is older than maxAgeMillisecs
     * (only checked when positive). The status is updated accordingly.
     *
     * Returns null if the playlist wasn't loaded.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist p = null;
        // Stored in a field so a cancel request can reach it during load().
        loader = new Playlist.PlaylistLoader();

        if (loader != null) try {
            // Taken before the load, so the age is measured from when the request ran. Example: a
            // file last modified 30 hours earlier, with a one-day maximum, gives 108000000 >
            // 86400000 and the load returns null with STALE.
            final long now = System.currentTimeMillis();
            loader.load(this,
                        filename);
            // Returns null, with ERROR_LOADING for a failed read; the caller checks the cancel flags.
            if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns without changing the status, so it stays LOADING until
            // onHandleIntent sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                return p;
            }

            final long age = now - loader.lastModified;
            // A maximum of zero or less turns the check off; createLoadIntent passes 0, so its
            // loads accept a file of any age.
            if (maxAgeMillisecs > 0
                && (age < 0
                    || (age > maxAgeMillisecs))) {
                // A negative age (file dated in the future) can't be measured,
                // so it is treated as stale too
            	updateStatus(PlaylistStatus.STALE);
                return p;
            }

            // The status is set to FRESH only after conversion succeeds, and AudioService is told
            // before onHandleIntent broadcasts PLAYLIST_LOADED.
            p = loader.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
        } catch (final FileNotFoundException e) {
            // Listed before IOException because FileNotFoundException is a subclass of it and
            // would otherwise be caught as a generic read error.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    private void savePlaylist(final Playlist p,
                              final String filename) {
        if (p == null
            || filename == null
            || "".equals(filename)) {
        	updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // A loader built from the playlist serves as the writer; keeping it in the field makes
        // onDestroy skip it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader != null) try {
            loader.save(this,
                         filename);
        	updateStatus(PlaylistStatus.SAVED);
            // Sent only when save() returns normally; any IOException goes to the ERROR branch
            // with ERROR_SAVING as its status.
            broadcastSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field first, then preferences, so broadcastError, which reads the field, always carries the
     * status set just before it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
       status = newStatus;
       storeStatus("STATUS", newStatus);
    }

    private void storeStatus(final String key,
                             final PlaylistStatus s) {
        // The file name is the action prefix without its trailing dot; readStatus must build
        // exactly the same name to see these values.
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                                                                                         (getActionPrefix().length() - 1)),
                                                             Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, s.name());
        // commit() writes synchronously on the worker thread, so the status is on disk before the
        // next broadcast goes out.
        editor.commit();
    }

    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Values are only written by storeStatus using name(), so valueOf normally
                // round-trips; a missing key gives UNKNOWN.
                s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                           PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers read the single stored status, so at most one state matches at any moment; a
     * caller sees whichever step ran last.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context ctx,
                                   final String filename) {
        Intent i = new Intent((getActionPrefix() + "action.LOAD"),
                              null,
                              ctx,
                              Audio496276_PlaylistManager.class);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist, unlike the one-day default used when this
        // extra is absent.
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return i;
    }

    private void broadcastSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(final String filename,
                                final String pid) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call updateStatus before this; the filename and
        // id extras are added only when non-null.
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
        }
        if (pid != null) {
            i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", pid);
        }
        broadcaster.sendBroadcast(i);
    }
}
