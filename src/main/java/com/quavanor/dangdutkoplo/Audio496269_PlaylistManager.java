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

/**
 * Runs one intent at a time on the IntentService worker thread. ACTION_CANCEL is handled on the
 * main thread in onStartCommand, which is why the fields it touches are volatile.
 */
public class Audio496269_PlaylistManager extends IntentService {
	/**
	 * startService() actions
	 */
	private static final String ACTION_PFX = "com.quavanor.dangdutkoplo.Audio496269.";
	/** load playlist from file */
	private static final String ACTION_LOAD = ACTION_PFX + "PlaylistManager.action.LOAD";
	/** save playlist to file */
	private static final String ACTION_SAVE = ACTION_PFX + "PlaylistManager.action.SAVE";
	/** load expanded components of playlist and optionally save */
	private static final String ACTION_EXPAND = ACTION_PFX + "PlaylistManager.action.EXPAND";
	/** cancel currently running load/save/expand */
	private static final String ACTION_CANCEL = ACTION_PFX + "PlaylistManager.action.CANCEL";

	/**
	 * startService() parameters
	 */
	private static final String PARAM_PFX = "com.quavanor.dangdutkoplo.";
	/** String. Playlist file name */
	private static final String PARAM_FILENAME = PARAM_PFX + "PlaylistManager.extra.FILENAME";
	/** Long. Max age of playlist file in milliseconds. 0 disables the age check */
	private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PFX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Boolean. Save the playlist after expanding? */
	private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PFX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Int. Resource ID for array of full paths of resource AudioItems */
	private static final String PARAM_FILES_RES_ID = PARAM_PFX + "PlaylistManager.extra.FILES_RES_ID";
	/** Int. Resource ID for array of titles of resource AudioItems */
	private static final String PARAM_TITLES_RES_ID = PARAM_PFX + "PlaylistManager.extra.TITLES_RES_ID";
	/** Int. Resource ID for array of descriptions of resource AudioItems */
	private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PFX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Int. Resource ID for array of TrackTypes of resource AudioItems */
	private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PFX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Broadcasted Intent actions
	 */
	private static final String BROADCAST_PFX = ACTION_PFX + "PlaylistManager.broadcast.";
	/** Playlist was loaded. Has String PARAM_FILENAME & PARAM_PLAYLIST_ID. */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PFX + "PLAYLIST_LOADED";
	/** Playlist was saved. Has String PARAM_FILENAME. */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PFX + "PLAYLIST_SAVED";
	/** Playlist was not loaded. Has string PARAM_STATUS & PARAM_FILENAME. */
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PFX + "PLAYLIST_NOT_LOADED";
	/** Expantion was complete. Has String PARAM_PLAYLIST_ID. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PFX + "PLAYLIST_EXPANDED";
	/** Error in last action. Has String PARAM_STATUS and optionally PARAM_FILENAME & PARAM_PLAYLIST_ID. */
	private static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

	/** Broadcast: String, the PlaylistStatus ENUM value */
	private static final String PARAM_STATUS = PARAM_PFX + "PlaylistManager.extra.STATUS";
	/** Broadcast: String, the ID of the current Playlist object */
	private static final String PARAM_PLAYLIST_ID = PARAM_PFX + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * SharedPrefs keys
	 */
	private static final String STATE_PFX = ACTION_PFX + "PlaylistManager";
	/** Key of the PlaylistStatus value in SharedPrefs */
	private static final String STATUS = "STATUS";

	/**
	 * Both the action names and the broadcast names start with this prefix, so a receiver can
	 * match either by it.
	 */
	public static String getActionPrefix() {
		return ACTION_PFX + "PlaylistManager.";
	}

	public Audio496269_PlaylistManager() {
		super("Audio496269_PlaylistManager");
	}

	// Most recently loaded or expanded playlist
	private static Playlist loadedPlaylist = null;
	static void setLoadedPlaylist(Playlist trackList) {
		loadedPlaylist = trackList;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// Status and progress reporting
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel ongoing tasks
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save still runs when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * On ACTION_CANCEL the PlaylistManager marks itself cancelled, cancels
	 * the running loader and builder and stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches the loader and
		// builder of the intent being handled now. cancelled is only ever set to true, so it holds
		// for the rest of this instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (builder != null) {
				builder.cancel();
			}

			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD action preceded by ACTION_CANCEL will always result in a
			// CANCELLED_LOADING status.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio496269_PlaylistManager.PARAM_FILENAME);

				// If the extra is absent, the default is one day: 1000 * 60 * 60 * 24 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(
						Audio496269_PlaylistManager.PARAM_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24); // a day old
				// A null filename leaves the filename extra off the error broadcast. An empty one
				// is still included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist trackList = loadPlaylist(filename, maxAge);

				// Checked after loading, so a cancel that arrives during the load overrides a
				// loaded result. builder may still be the one from an earlier EXPAND, so its
				// cancel also counts here.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (trackList != null) {
					if (trackList != null) {
						final Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers that call getLoadedPlaylist() get
						// this playlist.
						loadedPlaylist = trackList;
						loaded.putExtra(
								Audio496269_PlaylistManager.PARAM_FILENAME,
								filename);
						loaded.putExtra(
								Audio496269_PlaylistManager.PARAM_PLAYLIST_ID,
								trackList.id);
						broadcastManager.sendBroadcast(loaded);
					}

				} else { // trackList == null
					final Intent failed = new Intent();
					failed.setAction(BROADCAST_NOT_LOADED);
					failed.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					failed.putExtra(Audio496269_PlaylistManager.PARAM_STATUS,
							status.name());
					failed.putExtra(
							Audio496269_PlaylistManager.PARAM_FILENAME,
							filename);
					broadcastManager.sendBroadcast(failed);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded into the static field.
				Playlist original = Audio496269_PlaylistManager.getLoadedPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = original.id;

				// Missing extras give 0, and getStringArray throws Resources.NotFoundException for
				// an ID that does not exist.
				final int filesResId = intent.getIntExtra(
						PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						PARAM_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent
						.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(Audio496269_PlaylistManager.PARAM_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename)) && intent.getBooleanExtra(
						Audio496269_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, false);

				Playlist trackList;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					trackList = null;
					return;
				} else {
					trackList = buildPlaylist(original, filesResId,
							titlesResId, descriptionsResId, typesResId);
				}

				// Checked before trackList, so a cancel during the build is reported as a cancel
				// even if build() returned a list.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;

				} else if (trackList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the original playlist, and is called before the static field is
					// replaced.
					AudioService.onPlaylistExpanded(original);
					if (trackList != null) {
						final Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);

						// Register the new playlist with the PlaylistManager
						loadedPlaylist = trackList;
						expanded.putExtra(
								Audio496269_PlaylistManager.PARAM_PLAYLIST_ID,
								trackList.id);
						broadcastManager.sendBroadcast(expanded);
					}
					// Runs after the EXPANDED broadcast, so a save failure arrives as a separate
					// ERROR_SAVING broadcast.
					if (save) {
						savePlaylist(trackList, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(Audio496269_PlaylistManager.PARAM_FILENAME);
				// Saves whatever playlist is loaded at this moment. If none is loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist trackList = Audio496269_PlaylistManager.getLoadedPlaylist();
				savePlaylist(trackList, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// caught this earlier in onStartCommand().
			}
		}
	}

	/**
	 * Load a playlist from file
	 *
	 * @param filename name of the playlist file
	 * @param maxAge in milliseconds
	 * @return the loaded playlist, or null if it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Replaced on each load, so CANCEL and onDestroy act on the latest loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the load, so the time spent reading does not add to the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			// For example, with maxAge 86,400,000 and a file last modified 25 h ago, age is
			// 90,000,000 and the file is STALE. A negative age, meaning a modification time in the
			// future, also counts as stale. maxAge 0 skips the check.
			long age = now - loader.lastModified;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only a fresh playlist is passed to AudioService and returned.
				Playlist trackList = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(trackList);

				return trackList;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Used to expand filepaths, titles and descriptions of playlist entries
	 * read from file.
	 */
	private Playlist buildPlaylist(Playlist original, int filesResId,
			int titlesResId, int descriptionsResId, int typesResId) {
		final Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		// Stored in the field so that CANCEL and onDestroy can cancel this build.
		builder = new Playlist.PlaylistBuilder(original.id, original.folder);

		Playlist trackList = null;
		if (builder != null) {
			String[] filenames = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// The builder starts from the original's item lists and then adds the resource items.
			builder.files = original.files;
			builder.titles = original.titles;
			builder.descriptions = original.descriptions;
			builder.trackTypes = original.trackTypes;
			trackList = builder.setTrackData(filenames, titles, descriptions, types)
					.build();

		}

		return trackList;
	}

	/**
	 * Save the playlist to the given file.
	 */
	private void savePlaylist(Playlist trackList, String filename) {
		if (trackList == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Becomes the current loader. While status is SAVING, onDestroy does not cancel it.
		loader = new Playlist.PlaylistLoader(trackList);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// Set only after save() returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//==================================
	//
	//  Status indicators
	//
	//==================================

	private void setStatus(PlaylistStatus status) {
		// Also written to SharedPreferences, so getStatus() can report it when no service instance
		// exists.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Save status as string to SharedPreferences
	 * 
	 * @param key preference key
	 * @param status status to store
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATE_PFX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current before the
				// broadcast that follows.
				editor.commit();
			}
		}

		return;
	}

	/**
	 * Retrieve the persisted status string from SharedPreferences
	 *
	 * @param context context used to open the preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATE_PFX,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a current
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * A utility for querying the persistent status of the playlist manager.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * A utility for querying the persistent status of the playlist manager.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A utility for querying the persistent status of the playlist manager.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(
				Audio496269_PlaylistManager.ACTION_LOAD, null, context,
				Audio496269_PlaylistManager.class);
		loadIntent.putExtra(
				Audio496269_PlaylistManager.PARAM_FILENAME, filename);
		// 0 turns off the staleness check in loadPlaylist.
		loadIntent.putExtra(
				Audio496269_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L); // no age check
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);

		saved.putExtra(Audio496269_PlaylistManager.PARAM_FILENAME,
				filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the current status, so setStatus must be called before this.
		error.putExtra(Audio496269_PlaylistManager.PARAM_STATUS, status.name());
		if (filename != null) {
			error.putExtra(Audio496269_PlaylistManager.PARAM_FILENAME,
					filename);
		}
		if (playlistId != null) {
			error.putExtra(Audio496269_PlaylistManager.PARAM_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
}
