/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with track data from string-array resources, and saving it. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static readStatus helpers. Results go out as local
 * broadcasts carrying a filename, playlist id or status name. A loaded or expanded playlist
 * becomes the static current playlist, which EXPAND and SAVE then read. A CANCEL intent is caught
 * in onStartCommand on the main thread, so it can flag the loader or builder of a job that is
 * already running.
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

public class Audio496259_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.quavanor.dangdutkoplo.Audio496259.PlaylistManager";

	/**
	 * Static, so it outlives each service instance and is shared with callers through the static
	 * accessors; it is replaced only by setCurrentPlaylist, broadcastLoaded and broadcastExpanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio496259_PlaylistManager() {
		super("Audio496259_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader field holds the saver created in savePlaylist, so it
		// is not marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs before the intent is queued, so the cancel takes effect while an
			// earlier job is still in onHandleIntent; the CANCEL intent is still passed to super
			// and later reaches onHandleIntent, where it does nothing.
			final String CANCEL = getActionPrefix() + "action.CANCEL";
			if (CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String LOAD = getActionPrefix() + "action.LOAD";
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylistFile sets the final status itself (FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING), which broadcastNotLoaded then reports.
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// The builder check also catches a builder cancelled during an earlier EXPAND
				// handled by this same instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				}
				else {
					broadcastNotLoaded(filename);
				}
			}
			else {
				final String EXPAND = getActionPrefix() + "action.EXPAND";
				if (EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Snapshot of the shared playlist, so later changes to currentPlaylist do not
					// affect this expansion.
					final Playlist unexpanded = currentPlaylist;
					if (unexpanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					final String playlistId = unexpanded.id;
					// The four ids default to 0 and must name string-array resources;
					// getStringArray throws Resources.NotFoundException for an id it cannot
					// resolve.
					final int tracks = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descs = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int types = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; with the flag set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.folder);
							if (builder != null) {
								final String[] files = res.getStringArray(tracks);
								final String[] titleArray = res.getStringArray(titles);
								final String[] descriptions = res.getStringArray(descs);
								final String[] trackTypes = res.getStringArray(types);
								// The builder starts from the unexpanded playlist's own arrays
								// before setTrackData applies the resource arrays.
								builder.files = unexpanded.files;
								builder.titles = unexpanded.titles;
								builder.descriptions = unexpanded.descriptions;
								builder.trackTypes = unexpanded.trackTypes;
								playlist = builder.setTrackData(files, titleArray, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel sent from onStartCommand while build() was running.
					if ((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist before broadcastExpanded
						// replaces currentPlaylist with the new one.
						AudioService.onPlaylistExpanded(unexpanded);
						broadcastExpanded(playlist);
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					final String SAVE = getActionPrefix() + "action.SAVE";
					if (SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
						// A null current playlist or a missing filename ends in ERROR_SAVING and
						// an error broadcast.
						savePlaylist(currentPlaylist, filename);
					}
					else {
						final String CANCEL = getActionPrefix() + "action.CANCEL";
						if (CANCEL.equals(action)) {
							// Handled in onStartCommand
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
	 * with the reason left in status. Example: with maxAgeMillis 86400000 and a file modified two
	 * days ago, age is 172800000, which is above the limit, so status becomes STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// Time is taken before the load, so time spent reading the file does not count toward
			// the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			long age = now - loader.lastModified;
			// A negative age, from a modification time in the future, also counts as stale; a
			// maxAgeMillis of 0 or less turns the age check off.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reuses the loader field for the save, which is why onDestroy checks the SAVING status before
	 * cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null)
					return;
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Prefix for every action and broadcast name; the extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both the field and the preferences are updated: the field feeds the broadcasts, and the
	 * preferences feed readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String item, PlaylistStatus status) {
		SharedPreferences status_prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (status_prefs != null) {
			SharedPreferences.Editor prefs = status_prefs.edit();
			if (prefs != null) {
				prefs.putString(item, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				prefs.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences status_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (status_prefs != null && status_prefs.contains("STATUS"))
			value = PlaylistStatus.valueOf(status_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio496259_PlaylistManager.class);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a file of any age is accepted.
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so receivers can call getCurrentPlaylist and
			// get it.
			currentPlaylist = playlist;
			intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is at the time of the call, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

}
