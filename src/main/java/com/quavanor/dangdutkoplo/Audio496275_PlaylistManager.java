package com.quavanor.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND or SAVE intent one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread. The fields below are volatile so that the
 * main thread can signal cancellation to the job that is running.
 */
public class Audio496275_PlaylistManager extends IntentService {
	// Fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every instance of this service and keeps its value after the
	 * service is destroyed. Both LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so once CANCEL arrives, later LOAD and EXPAND intents handled by this
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Constructor for the Playlist Manager Intent Service.
	 */
	public Audio496275_PlaylistManager() {
		super("Audio496275_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	//////////////////////////////////
	// Android callback functions
	//////////////////////////////////
	/**
	 * Create - Leaves the original work intact but overrides it to provide an instance of the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running load is told to stop, and a running
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Not saving, so signal a running loader to stop.
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}
		}
		
		// Called last, so the cancel signals are set before the base class stops the worker
		// thread.
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is checked here rather than in onHandleIntent, because the worker queue would
			// only reach it after the running job had finished.
			if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The base class still queues every intent, including CANCEL, so onHandleIntent must
		// accept CANCEL and do nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Get the parameters sent in to this Intent.
				final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
				// The default is 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or
				// less turns the staleness check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from the local file.
					final Playlist localPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// If the load was cancelled, send an error broadcast message.
					if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
						// Set the status before broadcasting, because broadcastError copies
						// this.status into the STATUS extra.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		
						this.broadcastError(filename, null);
					} else if (localPlaylist == null) {
						// Broadcast "Not Loaded" Message.
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						// If a local playlist is loaded, notify the main activity so it can be displayed.
						if (localPlaylist != null) {
							// Asynchronously notify the main activity so it can be displayed.
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = localPlaylist;
							broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is rejected without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else	if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read the static field once, so a concurrent LOAD result cannot change the
				// playlist partway through this expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String id = playlist.id;
					
					// Get parameter data out of the intent data stored for this intent.
					final int resIdFiles = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTrackTypes = intent.getIntExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveName = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty name. A null name passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpand = ("".equals(saveName) == false) && intent.getBooleanExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// If the user has cancelled the operation then report it and do not expand.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						// Check that the arguments are OK.
						if ((playlist != null)) {
							final Resources resources = this.getResources();
		
							if (resources != null) {
								// Create object to expand the reference playlist.
								this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
								if (this.playlistExpander != null) {
									// Get all of the parameter data out of the resources specified by their resource id parameters.
									final String[] resIdFilesArray = this.getResources().getStringArray(resIdFiles);
									final String[] resIdTitlesArray = this.getResources().getStringArray(resIdTitles);
									final String[] resIdDescriptionsArray = this.getResources().getStringArray(resIdDescriptions);
									final String[] resIdTrackTypesArray = this.getResources().getStringArray(resIdTrackTypes);
	
									// Expand the Playlist.
									this.playlistExpander.files = playlist.files;
									// The expander starts from the current playlist's files,
									// titles, descriptions and trackTypes, then adds the four resource
									// arrays.
									this.playlistExpander.titles = playlist.titles;
									this.playlistExpander.descriptions = playlist.descriptions;
									this.playlistExpander.trackTypes = playlist.trackTypes;
									expandedPlaylist = this.playlistExpander.setTrackData(resIdFilesArray, resIdTitlesArray, resIdDescriptionsArray, resIdTrackTypesArray).build();
								}
							}
						}
					}
	
					// Asynchronously notify the main activity of the result of the expansion.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						// Cancellation is checked before the result, so a cancelled expansion is
						// reported as cancelled even if it returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		
						// Tell the AudioService that the playlist has been expanded.
						AudioService.onPlaylistExpanded(playlist);
		
						// Broadcast that the playlist has been expanded.
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
	
						// If the save-after-expanding parameter was set then save it.
						if (saveAfterExpand) {
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, saveName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					// There was no current playlist, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);					
				}
				
			} else	if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Collect and save the current playlist.
				final Playlist playlist = currentPlaylist;
				// Saves whatever the shared playlist is at this moment. If it is null,
				// savePlaylist reports ERROR_SAVING.
				final String filename = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME");
				
				this.savePlaylist(playlist, filename);
			} else if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.CANCEL".equals(action)) {
				// This case is handled via onStartCommand,not here.  So the routine body is intentionally empty.
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The stored
	 * status tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;

		// Create a Local Playlist Loader object.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			// A negative age (a modification time later than now) counts as stale. Example: with
			// the 24-hour default, a file 25 hours old is 90,000,000 ms old, which exceeds
			// 86,400,000, so it is STALE.
			try {
				// Get the current time so we can compute the age of the stored playlist.
				final long nowMillisecs = System.currentTimeMillis();
				
				// Try to read the playlist from the local file.
				this.playlistLoader.load(this, filename);
				
				// If we weren't told to stop the load
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// Check to see if the local playlist is stale.
					final long ageMillisecs =  nowMillisecs - this.playlistLoader.lastModified;
					
					// If so, no playlist is returned.
					if (maxAgeMillisecs > 0 && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
						// We have a stale playlist stored locally.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the newly loaded, "fresh", local list.
						retVal = this.playlistLoader.toPlaylist(this);
						// FRESH is set before AudioService is notified, so a status query made
						// from that callback already sees FRESH.
						setStatus(PlaylistStatus.FRESH);
						
						// Notify the AudioService that we've loaded a new playlist.
						AudioService.onPlaylistLoaded(retVal);
					}
	            } else if (this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	
	        } catch (FileNotFoundException e) {
	        	// This catch must stay before the IOException catch, since FileNotFoundException
	        	// is a subclass of IOException.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	
	        } catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}

	private void savePlaylist(Playlist playlistToSave, String saveName) {
		if ((playlistToSave == null) || (saveName == null) || ("".equals(saveName))) {
			// Bad parameters so return an error status and exit.
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(saveName, null);
			return;
		}

		// Good parameters are passed in. Hand them to the local playlist save function.
		setStatus(PlaylistStatus.SAVING);
		
		// Initialize the playlist saver with the playlist to save.
		this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		// playlistLoader now holds the saver. onDestroy leaves it running while the status is
		// SAVING.
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.save(this, saveName);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(saveName);
			
			// Returning here skips the error status and error broadcast below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(saveName, null);
	}

	//////////////////////////////////
	// Status and Preference Saving and Loading Management
	//////////////////////////////////
	/**
	 * Set the class status field.
	 * 
	 * @param status The new value for the status field.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is persisted as well as kept in the field, so other components can read it
		// through getStatus.
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	/**
	 * Save a status in the associated preference database.
	 */
	private void saveStatus(String saveName, PlaylistStatus saveStatus) {
		// This file name and the "STATUS" key must match the ones getStatus reads.
		final SharedPreferences prefs = this.getSharedPreferences("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(saveName, saveStatus.name());
    			// commit writes synchronously, which blocks this worker thread rather than the
    			// main thread.
    			editor.commit();
    		}
    	}
	}

	/**
	 * Get the stored status.
	 * 
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a constant, so renaming a
				// PlaylistStatus value breaks statuses already saved.
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
 		}
		return retVal;
	}

	/*
	 * Check to see if the playlist is being expanded. 
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The stored status stays EXPANDING until the next setStatus, even across process
		// restarts.
		return (Audio496275_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/*
	 * Check to see if the playlist is being either loaded or expanded. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio496275_PlaylistManager.getStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/*
	 * Check to see if the playlist is being either saved or expanded. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio496275_PlaylistManager.getStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//////////////////////////////////
	// Intent Factory methods.
	//////////////////////////////////
	/**
	 * Create an intent to perform a load of the specified playlist from local storage.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create and return the load intent.
		final Intent loadIntent = new Intent("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.LOAD", null, context, Audio496275_PlaylistManager.class);

		// Define the parameters needed to perform the load.
		loadIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		// 0 turns the staleness check off, so any stored playlist that loads counts as FRESH.
		loadIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	
	//////////////////////////////////
	// Broadcast generation methods.
	//////////////////////////////////
	/**
	 * Asynchronously notify the main activity that the playlist has been saved.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Asynchronously notify the main activity that an error has occurred in the playlist manager.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must set the status before calling this.
		broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static public String getPrefix() {
		// Shared prefix of the action strings used by this class.
		return "com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.";
	}
}
