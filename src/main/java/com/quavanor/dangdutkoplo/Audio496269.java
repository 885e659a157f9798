/*
 * Shows one playlist of audio tracks under a music control bar, and drives playback by sending
 * action intents to a bound AudioService while following its state through local broadcasts. The
 * playlist is built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio496269_PlaylistManager, whose results reach PlaylistManagerReceiver and go on to the
 * service. Once AudioService and AudioCacheService are both bound, CacheSyncTask reconciles each
 * track's download record with files on disk and with playback. onStart binds the services and
 * registers receivers, and onStop saves, unbinds and unregisters. The row context menu sets sounds
 * after permission steps and shows track details in dialogs.
 */
package com.quavanor.dangdutkoplo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons, as the row tap listener through
 * onTrackSelected, and as the builder of each row's context menu through buildContextMenu;
 * refreshPlaylistView hands all three roles to PlaylistAdapter.
 */
public class Audio496269 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuBuilder {
	/**
	 * -1 means not resolved yet.
	 */
	int appNameRes = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Permission request codes
	private static final int PERM_SDCARD_RINGTONE = 1;
	/**
	 * These codes equal the context menu group ids for ringtone, notification and alarm sound,
	 * which onContextItemSelected passes straight through as setting_type.
	 * requestRingtonePermission then uses the same number as the requestPermissions request code,
	 * so onRequestPermissionsResult can switch on it.
	 */
	private static final int PERM_SDCARD_NOTIFICATION_SOUND = 2;
    private static final int PERM_SDCARD_ALARM_SOUND = 3;

	// Used to keep track of the permission we're requesting, so we can properly
	// respond to it when the permission request callback is made
	private int permRequestCode = -1;
	/**
	 * permRequestArg holds the row position. Both fields stay -1 while no request is in flight.
	 * Dialog cancels, onRequestPermissionsResult and a refused write-settings check put them back
	 * to -1, and onActivityResult resumes only when both are set.
	 */
	private int permRequestArg = -1;
	
	/**
	 * Overwritten from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast kept for showToast, so a new message replaces the text of the same toast instead
	 * of queueing another one.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * primaryColor tints the play, pause, previous and next buttons, the title and both time
	 * labels, and marks an active shuffle or repeat mode. iconColor tints the shuffle and repeat
	 * indicators while they are off. applyThemeColors recomputes both.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
	 * set before each bindService call, so a repeated onStart, or playTrack while a connection is
	 * still pending, does not bind again; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches read by buildContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 * With these values the three sound entries appear, the per-row share entry does not, and the
	 * share options item is removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * loadTrackInfo and from the error paths of onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate, before onStart uses it to register the three receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioCacheApi cacheApi;
	
	/**
	 * The list this screen shows. It stays null until onCreate builds it from resources or a
	 * manager broadcast delivers one, and onServiceConnected can swap in the service's own
	 * instance when both are the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
    private static boolean firstRun = true;
	private AudioService audioService;
	/**
	 * Bound in onStart and in playTrack. On connect it adopts or hands over the playlist, runs any
	 * pending autoplay, refreshes the mode icons and tries to start the cache sync.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast and serviceRef.get() can leave audioService null, which the checks below
			// allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist handover below, so the control bar first reflects whatever
			// playlist the service already holds.
			refreshPlaybackUi();

			// If we are currently paused and playing our playlist, then make sure
			// the blinker is on
			if(audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
					blinker.start();
			}

			if(playlist != null && audioService != null) {
				Playlist transferPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours, with retries and
				// auto-resume reset.
				if (transferPlaylist == null || transferPlaylist.size() == 0) {
					// This is the initialization of a fresh playlist for audioService
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else {
					// The service already has a playlist
					// Compare it to the one we loaded
					boolean isSame = playlist.isSamePlaylist(transferPlaylist);
					// When the service already holds the same playlist, its instance replaces ours
					// so the current index and player state shown match playback. A different
					// playlist in the service is left alone and keeps playing.
					if(isSame) {
						// Take over the service's playlist
						playlist = transferPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(transferPlaylist);
					}
				}

				// An explicit autoPlayTrack from the launching intent wins over autoPlayPending,
				// which starts track 0. Both are cleared after one use so a later reconnect does
				// not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// Starts only when the cache service is bound too, so whichever connection arrives
			// second triggers the sync.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Each tick flips currentTimeView between visible and invisible, so the elapsed time flashes
	 * while playback is paused; blinkVisible holds the state the next tick applies. It starts on a
	 * Paused state and is stopped by startBlink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * A position of -1 from the service means it has none, and the label then reads "0:00". The
	 * runnable reposts itself every 1000 ms only while the service reports playing, so updates
	 * stop on pause or stop and restart from refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * A vibrantLight of -1 means no swatch, which leaves toolbarColor and the control bar
	 * background unchanged. vibrantDark goes to applyThemeColors, where -1 falls back to the
	 * toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantLight, int vibrantDark) {
		if(vibrantLight != -1)
		{
			toolbarColor = vibrantLight;
			
			// Also set the color of our music control toolbar
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(vibrantDark);
	}
	
	// Used for analytics
	private static String eventKey()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Read current settings
		playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service
        if(!serviceBound && !bindRequested)
        {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice.
			bindRequested = true;
            Intent service = new Intent("com.quavanor.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            // The start intent also serves as the bind intent and carries player type 0.
            service.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, BIND_AUTO_CREATE );
        }
        // Bound on every onStart without a flag; onStop unbinds it the same way, keeping the two
        // calls paired.
        bindService(new Intent("com.quavanor.dangdutkoplo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Create the receiver
        if(audioReceiver == null)
        {
            // A null field means the receiver is not registered. onStop unregisters each one and
            // sets it back to null, so each start registers it once. The ringtone and playlist
            // receivers below follow the same pattern.
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

		// On a first start audioService is still null and the bar shows the no-track state. On
		// later starts the reference kept from the last connection is used until
		// onServiceConnected refreshes again.
		refreshPlaybackUi();

    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is reloaded on return. A manager status of EXPANDED restarts
		// the expansion, and SAVED asks for the saved file with a maximum age of 86400000 ms,
		// which is 24 hours.
		if(playlistExpandable) {
			AdHelper.refresh();

			// Continue an interrupted expansion, or reload a saved playlist
			PlaylistStatus status = Audio496269_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000);
			}
		}
	}

    @Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row plus the player state and current index, so
		// restoreListScroll can scroll back once the adapter is set.
		saveListState();
		retainingInstance = false;

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner into contentAdLayout when the base class fires its delayed ad load.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Save the current state of the playlist
		if(playlistExpandable) {
			// Skipped while the manager is saving or expanding, because savePlaylist would replace
			// the playlist the manager holds through setLoadedPlaylist.
			if (!Audio496269_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		// Cleanup cache sync async task
		if(cacheTask != null) {
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a sync
			// that finishes after stop does not redraw the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if(bindRequested)
		{
			// serviceBound is cleared by hand because unbinding does not call
			// onServiceDisconnected.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onStart always binds, so the binding is released even before it has connected.
		unbindService(cacheConnection);
		cacheBound = false;
		
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next setTrackTitle and refreshPlaybackUi look the views up again.
		titleView = null;
		seekBar = null;
		
		// Also clears refreshPending, so a spinner requested while stopped is not started later.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished track info query and forgets the row it was for.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		// Remove reference to audio service
		audioService = null;
		// A paused track's blink would otherwise tick on, holding this screen.
		blinker.stop();
		
		super.onDestroy();
	}

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change that keeps the instance; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

		// pendingItem is saved so onCreate can restore it and the progress dialog can restart the
		// query after recreation.
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is captured only while that dialog is showing;
		// onPrepareDialog scrolls back to it.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh flags and expandability survive rotation so onCreateOptionsMenu can bring
		// back the refresh item and its spinner.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	private boolean playlistExpandable;
	/**
	 * Hands the manager a playlist shell with the folder, modes and id through setLoadedPlaylist,
	 * plus the ids of the four resource arrays and the JSON file name, and asks it to save after
	 * expanding. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast and an ERROR with
	 * status ERROR_EXPANDING, both of which stop the spinner.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio496269_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio496269/playlist_2";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name is the id, the same one onCreate gives a playlist built from resources.
		builder.id = getClass().getName();
		Audio496269_PlaylistManager.setLoadedPlaylist(builder.build());
		expand.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496269_track_files);
		expand.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496269_track_titles);
		expand.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496269_track_descriptions);
		expand.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496269_track_types);
		expand.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496269_playlist.json");
		expand.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		
		// Shows the spinner now, or once the refresh menu item exists.
		startRefreshAnimation();
	}

	// Recyclerview type stuff
	private void refreshPlaylistView() {
		if(playlistView == null)
			return;

		// The adapter is created once, with this activity as track listener and context menu
		// builder; later calls only swap its playlist.
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496269);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		// The condition reads stopped OR (paused AND different playlist), since && binds tighter
		// than ||. So a service paused on this same playlist is not restarted, while one paused on
		// another playlist switches to the requested track.
		if ( playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				// Without a pending autoplay nothing more happens here.
				if(!autoPlayPending) {
					return;
				}
				// Start playing first track in list
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if(position < 0)
			return;
		playTrack(position);

		eventKey();
		getActivityTitleForAnalytics();
	}
	private int autoPlayTrack = -1;
	/**
	 * The item comes from the adapter, so playlistView must already be set. Nothing plays until
	 * audioService is connected, though the playlist's current index still moves.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.
				getAdapter();
		AudioItem item = (adapter == null ? null : adapter.getItem(position));
		
		if(item != null && audioService != null)
		{
			// Start service
			audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
			audioService.setAutoResume(false);
			// The whole playlist is handed over with retryCount 0, and the track is chosen by
			// the TRACK_INDEX extra, not by the playlist's own index.
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);
			startService(service);
			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			// If the connection has dropped, the same play intent binds again; otherwise the bar
			// is redrawn at once.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(service, audioConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * A private file under one fixed name holding REPEAT_MODE and PLAYLIST_MODE; the list scroll
	 * state lives apart in getPreferences(0), which is kept per activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.quavanor.dangdutkoplo.AudioActivity", Context.MODE_PRIVATE);
	}

	// Top-right options menu
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		// Applies the mode to the service, the local playlist and the icon, then persists it with
		// a synchronous commit; a toast shows only for a non-empty message.
		if(audioService != null)
			audioService.setRepeatMode(repeat);
		if(playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		// The local list is reshuffled on each switch to SHUFFLE; switching to SEQUENTIAL only
		// changes the mode field here.
		if(playlist != null) {
			playlist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist sp = null;
		if(audioService != null)
			sp = audioService.getPlaylist();
		// The service's playlist gets the same mode, but is shuffled only when hasSameOrder
		// reports its order differs from the local one.
		if(sp != null) {
			sp.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isSame = false;
				if(playlist != null)
					isSame = sp.hasSameOrder(playlist);
				if(!isSame)
					sp.shuffle();
			}
		}
		
		// Update shuffle icon
		updateShuffleIcon(shuffle);
		
		// Save preference
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// readSavedRepeatMode falls back to OFF when the key is missing, so the playlist and
		// service fallbacks below are used only when getPrefs returns null. A stored name that is
		// not a constant makes valueOf throw.
		Playlist.RepeatMode repeat = readSavedRepeatMode();
		if(repeat == null)
		{
			if(playlist != null)
				repeat = playlist.repeatMode;
			else if(audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As in getRepeatMode, the saved value, SEQUENTIAL by default, wins unless getPrefs
		// returns null.
		Playlist.ShuffleMode shuffle = readSavedShuffleMode();
		if(shuffle == null)
		{
			if(playlist != null)
				shuffle = playlist.shuffleMode;
			else if(audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}
	
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs == null ? null : Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));
	}
	
	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())));
	}
	
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Defaults to the top row when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Save position of the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION arises when no row is completely visible, for example with an empty
			// list, and is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					
					// Also save the state of our playlist
					if(playlist != null)
					{
						// The playlist's player state name and current index are saved beside the
						// scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Top-right menu builder
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareMenuEnabled the share item becomes an always-shown action with an icon;
		// otherwise it is removed from the menu.
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept only when the refresh action is needed, and a spinner requested
		// before the menu existed starts now.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshPending) {
				startRefreshAnimation();
			}
		} else
		{
			// don't need refresh menu item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, checking the submenu item that matches the current mode.
		// For example, ONE_TRACK checks repeat_mode_single, and any shuffle mode other than
		// SEQUENTIAL checks shuffle_mode_on.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if(shuffle != null)
		{
			SubMenu shuffle_modes = shuffle.getSubMenu();
			if(shuffle_modes != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem mode_item = shuffle_modes.findItem(id);
				if(mode_item != null)
					mode_item.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if(repeat != null)
		{
			SubMenu repeat_modes = repeat.getSubMenu();
			if(repeat_modes != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem mode_item = repeat_modes.findItem(id);
				if(mode_item != null)
					mode_item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat entries act only when a playlist exists. Shuffle entries leave handled false,
			// so they also go on to the base class.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The text is chosen in order: the service's now playing text, unless it is the
			// no_track string, followed by the current item's public uri after a space; else the
			// local playlist's current item through buildNowPlayingText; else listening_to with
			// the app name.
			case R.id.share:
			{
				String text = "";
				if(audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					
					// Also add track url if the track is an Internet stream
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasPublicUri()) {
						if(text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
			}
			break;
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			// Saves the scroll position first, since the expansion replaces the list.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * Several UI paths use this to ignore state from a service busy with a different playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	// Context menu for our playlist
	@Override
	public final void buildContextMenu(ContextMenu menu, int position)
	{
		// Every entry uses the row position as its item id and the action as its group id, which
		// onContextItemSelected decodes: group 6 is track info, 1 to 3 the sound settings, 11 to
		// 19 the download actions and 4 sharing.
		if(playlist == null)
			return;
		if(!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry also needs telephony, checked by hasPhoneService.
		if(ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

        if(alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

		// The download entries follow the row's cache record, so they wait for the bound cache
		// service.
		if(item != null && cacheService != null && item.isDownloadable() && !item.type.isLiveStream())
		{
			// getCacheItem is asked only for uris isDownloaded reports; other rows use
			// CacheItem.empty() as their record. A downloaded record offers delete, a queued or
			// downloading one offers cancel, and any other offers download-and-play and plain
			// download.
			CacheItem cacheItem = cacheService.isDownloaded(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
			if(cacheItem.downloaded)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}

		if(shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		// An item id of -1 carries no row position and goes to the base class.
		if(position == -1)
			return super.onContextItemSelected(menuItem);
		switch(menuItem.getGroupId())
		{
			case 1: // Ringtone
				if(ringtoneEnabled)
				{
					// When the app may already write system settings, the storage permission step
					// runs at once; otherwise the write-settings screen comes first and
					// onActivityResult resumes with requestRingtonePermission. The group number
					// doubles as the sound type code.
					if(canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Notification Sound
				if(notificationEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
            case 3: // Alarm Sound
                if(alarmEnabled) {
					if (canWriteSettings())
                    	requestRingtonePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
                }
                break;
			case 4: // Share
			{
				if(shareEnabled)
				{
					// Shares the row's text, or listening_to with the app name when the row has no
					// title or uri; a missing row or playlist shows an error toast instead.
					Intent sendIntent = null;
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							String text = buildNowPlayingText(item);
							if(text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null)
						startActivity(sendIntent);
				}
			}
			break;
			case 6: // Get track info
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if(item != null)
					{
						// The row is remembered and the progress dialog shown; its onPrepareDialog
						// starts the query.
						pendingItem = item;
						showDialog(3);
					}
				}
			}
			break;
            // Row actions with group ids 11 to 19 are handled here; buildContextMenu adds only 11,
            // 12, 13 and 19. The item id always carries the row position.
            case 11: // Play offline
            {
                if (playlist != null) {
                    AudioItem offlineItem = playlist.getItem(position);
                    if (offlineItem != null && offlineItem.isDownloadable() && !offlineItem.type.isLiveStream()) {
                        // Builds a PLAY intent for the row and wraps it in a PendingIntent that
                        // the cache service gets with the download request; a second PendingIntent
                        // inside it reloads the saved JSON playlist. Each gets a fresh request
                        // code from IdGenerator.next(), because PendingIntents whose intents
                        // differ only in extras and share a request code resolve to the same one.
                        int atId = IdGenerator.next();
                        Playlist offlinePlaylist = playlist;
                        String itemTitle = offlineItem.title;
                        Intent autoPlayIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                        if (offlinePlaylist != null)
                            autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_ID", offlinePlaylist.id);
                        autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio496269_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.TITLE", itemTitle);
                        // Add intent for loading the playlist back after autoplay
                        Intent loadAutoPlayIntent = Audio496269_PlaylistManager.createLoadIntent(this, "Audio496269_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadAutoPlayIntent, 0);
                        autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // Add autoplay intent to cache service download request
                        PendingIntent resultPendingIntent =
                                PendingIntent.getService(this, atId, autoPlayIntent, 0);
                        // With the cache service unbound, the same request goes out as a DOWNLOAD
                        // intent carrying the autoplay extras.
                        if (resultPendingIntent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(offlineItem.uri, false, true, resultPendingIntent);
                            else {
                                Intent service = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", offlineItem.uri); // request offline content
                                service.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", true);
                                service.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(service);
                            }

                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // Download offline
            {
                if(playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // The bound service queues the uri; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false is sent.
                        if(cacheService != null)
                            cacheService.queueDownload(downloadItem.uri);
                        else {
                            Intent service = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", downloadItem.uri); // request offline content
                            service.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            }
			// Unlike download and delete, cancelling has no intent fallback and needs the bound
			// cache service.
			case 13: // Cancel download
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem syncItem = playlist.getItem(position);
					if(syncItem != null)
                        cacheService.cancelDownload(syncItem.uri);
				}
				break;
			}
            // Groups 14 and 15 both play the row through playTrack.
            case 14: // Play online
            {
                // Play at the clicked position
                playTrack(position);

                eventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: // Play online (again)
            {
                // Play at the clicked position
                playTrack(position);

                eventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause the current track
            {
                // Pauses only when the service plays this playlist and the row is its current
                // track; other rows are ignored. Retries and auto-resume are reset first.
                if(audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isSame) {
                        if(playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: // Stop the current track
            {
                // Same checks as pause, then the stop action.
                if(audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isSame) {
                        if(playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18: // Rewind the track
            {
                // The current track of this playlist is sought to 0 and its saved cache position
                // reset; for any other row only the cache position is reset, which needs the bound
                // cache service. Example: rewinding a row that is not playing while the cache
                // service is unbound changes nothing and skips the redraw.
                if(audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isSame) {
                        if(playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

							audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            updated = true;
                        } else if(cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            updated = true;
                        }
                    } else if(cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if(updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // Delete offline
            {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                if(playlist != null)
                {
                    AudioItem syncItem = playlist.getItem(position);
                    if(syncItem != null)
                    {
                        if(cacheService != null)
                            cacheService.deleteCachedFile(syncItem.uri);
                        else {
                            Intent service = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", syncItem.uri); // request offline content
                            startService(service);
                        }
                    }
                }
                break;
            }
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Groups reached above count as handled even when their checks skipped the action.
		return true;
	}
	
	/**
	 * Stores the type and row first, since the rationale dialog and the permission callback read
	 * them later. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks directly,
	 * using the type as request code; with it, setAsSound runs at once and the fields are cleared.
	 */
	private void requestRingtonePermission(int setting_type, int position)
	{
		// Store context menu info in case we get a callback for permission request
		permRequestCode = setting_type;
		permRequestArg = position;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// Explain to the user why we need to write to the sdcard
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							// Only the positive button asks; the negative button arrives here too,
							// since showPermissionDialog gives both buttons the same listener.
							case DialogInterface.BUTTON_POSITIVE:
								// User clicked OK button
								// Request the permission
								ActivityCompat.requestPermissions(Audio496269.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permRequestCode);
								break;
							default:
								// User cancelled the dialog
								permRequestCode = -1;
								permRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// User cancelled the dialog
						permRequestCode = -1;
						permRequestArg = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					setting_type);
			}
		} else {
			
			// Permission has already been granted
			switch(permRequestCode)
			{
				case PERM_SDCARD_RINGTONE:
					setAsSound(permRequestArg, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERM_SDCARD_NOTIFICATION_SOUND:
					setAsSound(permRequestArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
                case PERM_SDCARD_ALARM_SOUND:
                    setAsSound(permRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
			}
			
			permRequestCode = -1;
			permRequestArg = -1;
		}
	}

	/**
	 * Yes and no share clickListener, which tells them apart by button; cancelListener covers back
	 * or touching outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialog_builder = new android.support.v7.app.AlertDialog.Builder(this);
		
		// Create the dialog and show it
		dialog_builder.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener )
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Handler for permission request callback from requestRingtonePermission
	 * @param permissions The requested permissions
	 * @param grantResults The grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Each case checks the first result, since an interrupted request gives empty arrays;
		// permRequestArg still holds the row.
		switch (requestCode) {
			case PERM_SDCARD_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					// permission was granted
					setAsSound(permRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERM_SDCARD_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					// permission was granted
					setAsSound(permRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
            case PERM_SDCARD_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsSound(permRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared after every result, including codes passed to the base class.
		permRequestCode = -1;
		permRequestArg = -1;
	}

	/**
	 * Request code for the system write-settings screen, distinct from the permission codes 1 to
	 * 3.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private void requestWriteSettingsPermission(int type, int position)
	{
		// Store context menu info for later
		permRequestCode = type;
		permRequestArg = position;

		String message = getString(R.string.write_settings_permission_request);

		// Yes opens the system screen for this package with startActivityForResult; no or cancel
		// drops the stored request.
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quavanor.dangdutkoplo"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					} break;
					default:
						// User cancelled the dialog
						permRequestCode = -1;
						permRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// User cancelled the dialog
				permRequestCode = -1;
				permRequestArg = -1;
			}
		});

	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing settings is granted at install, so no screen is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Used for receiving a call back from the window that allows the user
	// to grant us permission to write settings
		@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Evaluate from whom the result came
		switch (requestCode) {
			// The decision rests on a new canWriteSettings check, not on resultCode. The fields
			// are copied and cleared before requestRingtonePermission stores them again; for
			// example type 2 and row 5 come back as requestRingtonePermission(2, 5).
			case WRITE_SETTINGS_REQUEST:

				if(canWriteSettings())
				{
					// Repeat the request using the original settings
					if((permRequestCode != -1) && (permRequestArg != -1)) {
						int pCode = permRequestCode;
						int pArg = permRequestArg;
						permRequestCode = -1;
						permRequestArg = -1;
						requestRingtonePermission(pCode, pArg);
					}
				}
				else
				{
					permRequestCode = -1;
					permRequestArg = -1;
				}
				break;

			default:
				break;
		}

		// Continue other processing of the result
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Used for getting information about the playlist item for which
	// the context menu was pressed
	AudioItem pendingItem;
	/**
	 * pendingTask is the running query, kept so the progress dialog's cancel and onDestroy can
	 * stop it.
	 */
	TrackInfoTask pendingTask;
	volatile String lastBadUrl;
	
	/**
	 * Called by the track info listeners once a query ends. It clears the pending fields at once,
	 * then posts to the main thread to close the progress dialog, fill the dialog fields and show
	 * the info dialog.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Run on UI thread
       	pendingTask = null;
       	pendingItem = null;

       	if(handler != null) {
       		handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Remove the progress box
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by identity, so only a non-null object
					// other than it fills the listener block. A non-empty song title goes under
					// the row title after a blank line.
					if(info != null && info != ShoutcastInfo.empty())
					{
			   			String line = System.getProperty("line.separator");

						if(info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + line + line + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A nonzero info.status reads as online, zero as offline.
						String status = getString((info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline));

						trackInfoShoutcast = status + line +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
								getString(R.string.metadata_max_listeners, info.maxListeners) + line +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so sections from an earlier track do not
					// show, and the scroll offset starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(2);

					hasChangedStatus(item.uri);
				}
       		});
       	}
	}

	/**
	 * True for any non-null uri that differs from lastBadUrl, including when lastBadUrl is null.
	 */
	private boolean hasChangedStatus(String url)
	{
		boolean changed = false;
		if(url != null && !url.equals(lastBadUrl))
		{
			changed = true;
		}
		return changed;
	}

	/**
	 * Backing values for the info dialog; onSaveInstanceState stores them and onCreate restores
	 * them, so the dialog can be refilled after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private String statusText;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
			// scroll offset; OK or cancel clears showingTrackInfo.
			case 2:
			{
				// Create our custom dialog
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				// Display a progress dialog
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancel stops the query and removes the dialog so the next showDialog(3) builds a
				// fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Stop the task and reset our pending variables
						if(pendingTask != null) {
			   				pendingTask.cancel(true);
			   				pendingTask = null;
				    		pendingItem = null;
				    		removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				// Let super create the requested dialog
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, rule and text show only when its value is non-empty and are
		// hidden otherwise; a missing title shows track_has_no_title.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null) {

				// Populate track info attributes
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title.setText(trackInfoTitle);
					else
						title.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artist != null)
						artist.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(album != null)
						album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(year != null)
						year.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			if(pendingItem != null) {
				final AudioItem queryItem = pendingItem;

				// Live streams are queried again only when hasChangedStatus reports the uri
				// differs from lastBadUrl; otherwise the dialog opens with no stream details.
				if (queryItem.type.isLiveStream()) {
					// Only query the stream again if its status may have changed
					boolean changedStatus = hasChangedStatus(queryItem.uri);
					if (changedStatus) {
						pendingItem = queryItem;
						StreamInfoTask.MediaListener
								listener = new TrackInfoMediaListener(this, queryItem);

						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(queryItem.uri);

					} else {
						loadTrackInfo(queryItem, ShoutcastInfo.empty());
					}
				} else {
					// For local files, we just populate a small amount of information
					// using just the track name and the tags of the music media...
					pendingItem = queryItem;

					// Response object to pass into the async task and use to respond
					TagCallback
							trackListener = new TrackInfoTagCallback(this, queryItem);

					// Non-asset tracks are read from their uri by RemoteInfoTask; bundled assets
					// are opened through the asset manager and read by AssetInfoTask.
					if (!queryItem.isAsset()) {
						RemoteInfoTask task = new RemoteInfoTask(trackListener);
						pendingTask = task;
						task.execute(queryItem.uri);

					} else {
						// Async context object, calls the listener when complete
						AssetInfoTask task = new AssetInfoTask(trackListener);
						pendingTask = task;

						// Try to open the file and get file descriptor
						try {
							// The asset path is the folder plus the uri; for example folder
							// "Audio496269/playlist_2" and uri "track.mp3" give
							// "Audio496269/playlist_2/track.mp3". With no folder the uri is used
							// alone.
							String folder = playlist != null ? playlist.folder : "Audio496269/playlist_2";
							String filePath = folder;
							if(folder == null || "".equals(folder))
								filePath = queryItem.uri;
                            else
								filePath += "/" + queryItem.uri;
							task.execute(getAssets().openFd(filePath));

						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and an
							// error runnable is posted in place of the info dialog.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// Run on UI thread
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this));
							}
						}
					}
				}

			} else {
				// Run on UI thread
				if (handler != null) {
					// Reached when the dialog is prepared with no row remembered.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; devices reporting PHONE_TYPE_NONE
	 * lose the ringtone entry and cannot set a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE );
		return mTelephonyManager == null || mTelephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Points the service at the shared record file "audio_cache.dat", then calls
			// mergeAndDelete with this screen's own file, then tries to start the sync.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Init cache on this service
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio496269_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Reconciles the rows with the cache once both services are bound.
	 */
	private void startCacheSync() {
		// Both connections call this, so the sync starts from whichever arrives second.
		if(serviceBound && cacheBound) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * doInBackground reads activity state off the main thread and updates records through the
	 * cache service; its Boolean result says whether any record changed, and onPostExecute redraws
	 * the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio496269 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null) {
				// Both cache preferences are read once per run.
				boolean providerEnabled = CachePrefs.isCacheEnabled();
				boolean downloadingEnabled = CachePrefs.isAutoDownloadEnabled();

				// Get information on currently playing item to ensure the
				// correct state for playing/paused/stopped
				if(activity.audioService != null) {
					boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() matches no row, so when the service plays another playlist
					// no row is treated as current.
					AudioItem refItem = (isSame ?
							activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					// The loop ends early once the task is cancelled.
					for (int index = 0; index < count && !isCancelled(); index++) {

						// Get uri
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;

							// Is it playing, download queued, or streaming?
							boolean isRef = item.isSameAs(refItem);

							// A downloaded record whose file is gone is unflagged. A DOWNLOADED
							// state without the flag is flagged if the file exists, else reset to
							// NONE. With caching disabled isAvailable stays false, so every such
							// record is unflagged or reset.
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);

								// Check if we have a local cache that doesnt exist any more
								if (ci.downloaded) {
									boolean isAvailable = false;
									if (providerEnabled && activity.cacheService != null &&
											ci.filePath != null && ci.filePath.length() > 0) {
										String filePath =
												activity.cacheService.getFilePath(ci.filePath);
										if (new File(filePath).exists()) {
											isAvailable = true;
										}
									}

									if (!isAvailable) {
										activity.cacheService.setFlagged(uri, false);
										changed = true;
									}

								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									boolean isAvailable = false;
									if (providerEnabled && activity.cacheService != null &&
											ci.filePath != null && ci.filePath.length() > 0) {
										String filePath =
												activity.cacheService.getFilePath(ci.filePath);
										if (new File(filePath).exists()) {
											isAvailable = true;
										}
									}

									if (isAvailable) {
										activity.cacheService.setFlagged(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Check what it is currently doing
								CacheItem.CacheState state = ci.state;
								// With auto download on, a QUEUED row is queued again. A PLAYING
								// or STREAMING record on any row other than the service's current
								// item of this playlist becomes STOPPED.
								if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
									// Start the download for the queued item
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}

								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// If it isn't this item, then it has been stopped
									if (!isRef || !isSame) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
								}
							}

							// Check for playing body
							if (isSame && isRef) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// Without a connected audio service only the file checks run, and no playback
					// state is written.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{

						// Get uri for playlist item
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;

							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);

								// Check for local file cached version
								if (ci.downloaded) {
									boolean isAvailable = false;
									if (providerEnabled && activity.cacheService != null &&
											ci.filePath != null && ci.filePath.length() > 0) {
										String filePath =
												activity.cacheService.getFilePath(ci.filePath);
										if (new File(filePath).exists()) {
											isAvailable = true;
										}
									}

									if (!isAvailable) {
										activity.cacheService.setFlagged(uri, false);
										changed = true;
									}

								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									boolean isAvailable = false;
									if (providerEnabled && activity.cacheService != null &&
											ci.filePath != null && ci.filePath.length() > 0) {
										String filePath =
												activity.cacheService.getFilePath(ci.filePath);
										if (new File(filePath).exists()) {
											isAvailable = true;
										}
									}

									if (isAvailable) {
										activity.cacheService.setFlagged(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread and redraws only for a run that completed and changed
			// something.
			boolean changed = ((Boolean) result).booleanValue();
			if(!isCancelled() && changed) {
				if(activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The receivers are created and registered in onStart and dropped in onStop; the views below
	 * are looked up lazily and cached.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean autoPlayPending;

	@Override
	public void onClick(View view) {
		if(view == null)
			return;

		int id = view.getId();
		// Play hands the whole playlist to the service and starts at its current index, or at 0
		// when there is no playlist.
		if(id == R.id.play)
		{
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
				startService(service);
				eventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the rows redraw, with nothing played.
			if(isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.movePrevious();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.moveNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			switch(getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * With the menu item present its action view becomes the progress layout; otherwise
	 * refreshPending asks onCreateOptionsMenu to start it.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
			return;
		}
		// Start once the menu item is available
		refreshPending = true;
	}

	private void stopRefreshAnimation() {
		// Restores the plain refresh item and drops any pending start.
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshPending = false;
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track when possible
	private void transferPlaylistToService(Playlist loaded) {
		// A service with no playlist just takes loaded. If its playlist is a different instance
		// from ours and not the same playlist as loaded, the service is left untouched.
		if(audioService != null && loaded != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.ensureInitialized();
				if(!sp.isSameInstance(playlist)) {
					if(!sp.isSamePlaylist(loaded))
						return;
					// The service's own index is kept when its item is the playing track;
					// otherwise the track is searched in loaded, first as an item, then by uri.
					// Example: service index 3 holding the playing track gives loaded index 3;
					// index -1 with the track found at 5 moves loaded to 5; found nowhere gives -1
					// and leaves loaded's index as it was.
					int sloc = sp.getCurrentIndex();
					if(sloc == -1 || !AudioItem.areSameTracks(sp.getItem(sloc), audioService.getCurrentItem())) {
						AudioItem refItem = audioService.getCurrentItem();
						if (refItem != null) {
							sloc = loaded.indexOfItem(refItem);
							if (sloc == -1)
								sloc = loaded.indexOfUri(refItem.uri);
						} else
							sloc = -1;
					}
					if(loaded.isValidIndex(sloc)) {
						loaded.setCurrentIndex(sloc);
					}
				}
				// loaded also takes the service's playback state, so the list shows it as playing
				// or paused.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Registered in onStart for the service's state, text, position and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays another playlist.
			if(!isPlayingThisPlaylist())
				return;

			if("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED".equals(action))
			{
				String stateTo = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.STATE");
				int type = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateTo);
				// Playing and Preparing show the pause button and keep the time visible; Stopped
				// resets the seek bar to 0, shows play and clears a shown title other than
				// no_track; Paused shows play and starts the blinking.
				switch(playbackState) {
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayButtons(true);
						startBlink();
					} break;
					case Stopped: {
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						startBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Preparing:
					{
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					} break;
					case Paused: {
						updatePlayButtons(false);
						if(blinker != null)
							blinker.start();
					} break;
					default:
						break;
				}

				// Rows redraw after each state change so they show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					int seek = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormat.format(seek));
				}
			}
			else if("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string.
				if(status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					// When stopped, clear the text unless no track was shown
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}

				setTrackTitle(status);
			}
			else if("com.quavanor.dangdutkoplo.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title.
				String status = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");
				if(status != null) {
					setTrackTitle(status);
				}
			}
			
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
	 * the playlist on the latter. onCreate asks with age 0 when a track info dialog was showing,
	 * otherwise 86400000 ms.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent load = new Intent("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.action.LOAD", null,
				this, Audio496269_PlaylistManager.class);
		load.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496269_playlist.json");
		load.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(load);
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through setLoadedPlaylist
	 * first.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.action.SAVE", null,
				this, Audio496269_PlaylistManager.class);
		save.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496269_playlist.json");
		Audio496269_PlaylistManager.setLoadedPlaylist(playlist);
		startService(save);
	}

	// Refresh our buttons, titles and seekbar
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call, since onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Without the service playing this playlist the bar resets: seek disabled at 0, play
			// button, both times "0:00", title no_track, time visible and rows redrawn.
			if(audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();

				// Ensure the playlist view updates back to a "no track" state
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if(audioService.isTrackLoaded())
				{
					int max = audioService.getDuration();
					seekBar.setMax(max);
					String title = audioService.getNowPlayingText();
					// The service's title goes in only when the title view has not been looked up
					// yet, no text was set, or it shows no_track, so a status or error text
					// already shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(title);
					}

					int seek = audioService.getCurrentPosition();
					// Position and duration of -1 both read as "0:00".
					if (seek != -1) {

						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormat.format(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					max = audioService.getDuration();
					if (max != -1) {
						setTotalTimeText(TimeFormat.format(max));
					} else {
						setTotalTimeText("0:00");
					}

					// Start progress updates
					if (audioService.isPlaying())
					{
						// Starts the one-second updater, which stops reposting once playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each refresh; a user drag seeks the service only
				// while it plays this playlist, though the time label follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// Let audioservice change position
							if(audioService != null) {
								if(isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean refreshPending;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Now say we're this music player
		setToolbarTitle(R.string.Audio496269_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// must set an inflated ID such that the return from setContentView is set to the inflated view... 
			// so that future calls to findViewById succeed  
			stub.setInflatedId(View.NO_ID);  

			// let the viewstub inflate the layout 
			View inflated = stub.inflate();  

			if (inflated == null) {  
				// view already inflated or an error occurred
				stub.setVisibility(View.GONE);  
			}

		}
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);
		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Set colors for UI metadata stuff
		if(appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}
		// The local flag is also set when a query was pending, and it chooses a fresh load over a
		// cached one below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the main text element
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			// Check if we're back from a rotate while the refresh animation is running
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent to see if we're coming from notification and should start playing right away
		Intent intent = getIntent();
		// Autoplay is read from the launching intent only on a fresh start, so recreation does not
		// replay it.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Unless the manager is loading or expanding, an expandable list loads asynchronously, with the
		// result arriving through PlaylistManagerReceiver. A fixed list is built from resources
		// synchronously.
		if(!Audio496269_PlaylistManager.isLoadingOrExpanding(this)) {
			// Use an expandable playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio496269_track_types,
					R.array.Audio496269_track_files);
			if(playlistExpandable) {
				// refreshNeeded makes onCreateOptionsMenu keep the refresh item.
				refreshNeeded = true;
				// Age 0 when an info dialog was showing or pending, otherwise 24 hours.
				requestPlaylistLoad((this.showingTrackInfo || showingTrackInfo ?
						0 : 86400000L));
			} else {
				// Build the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio496269/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio496269_track_files, R.array.Audio496269_track_titles,
						R.array.Audio496269_track_descriptions, R.array.Audio496269_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start recomputes expandability and a restored
			// start keeps its saved flags; the manager's later broadcast delivers the playlist.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio496269_track_types,
						R.array.Audio496269_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio496269_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);

	}

	/**
	 * -1 takes the toolbar theme's icon color, and keeps the previous primaryColor when no toolbar
	 * theme is set.
	 */
	private void applyThemeColors(int accentColor) {

		// Get the color we should use for our playback controls
		if(accentColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		} else {
			primaryColor = accentColor;
		}

		// The indicator icon color depends on the toolbar's dark/light style
		iconColor = primaryColor;
		// The shuffle and repeat indicators take the theme's secondary colour derived from
		// primaryColor; without a toolbar theme they use primaryColor itself.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

		// Set the tint on all of our playback buttons
		ImageView img = (ImageView) findViewById(R.id.play);
		if(img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if(img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setTextColor(primaryColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setTextColor(primaryColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setTextColor(primaryColor);

	}

	private void updatePlayButtons(boolean show) {

		// Pause shows only when asked and the service is playing this playlist; any other case
		// shows play.
		if(show && isPlayingThisPlaylist()) {

			if(playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if(playButton != null)
				playButton.setVisibility(View.GONE);

			if(pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		} else {

			if(playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if(playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if(pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			// SEQUENTIAL shows the plain icon in iconColor; SHUFFLE keeps the current drawable and
			// tints it primaryColor.
			switch(shuffle)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null) {
			// ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
			// in primaryColor and OFF in iconColor.
			switch (repeat) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String message) {
	    // Empty or null messages show nothing.
	    if(message == null || message.length() == 0)
	    	return;
	    
	    if (toast == null)
	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    if (toast != null) {
			toast.setText(message);
	        toast.show();
	    }
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496269_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint()
	{

	}
	
	private void setTotalTimeText(String text) {
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setCurrentTimeText(String text) {
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * statusText is stored even when the view is missing; other code compares it with no_track and
	 * onSaveInstanceState saves it.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;

		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(statusText);
	}
	
	// Stops the blinker and leaves the current time visible
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private SeekBar seekBar;
	/**
	 * Only the three RingtoneManager types have labels and any other throws
	 * IllegalArgumentException; setAsSound passes only those three.
	 */
	private String getSoundLabel(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private static boolean isStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only media fails the check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Needs mounted storage, a playlist and a valid row. Live streams are refused, and ringtones
	 * are refused without phone service while notification and alarm sounds are allowed.
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int type) {
		// Verify we have storage to write to
		if(isStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if(item != null)
				{
					if(!item.type.isLiveStream()) {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent setSound = new Intent(this, SetRingtoneService.class);
							setSound.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
							setSound.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setSound.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setSound);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{

				// Add the extra item details in parentheses
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
				// 1999)"; with no details the parentheses are left out. A public uri is appended
				// after a space, and a row without a title uses its uri alone.
				boolean hasArtist = (artist != null && artist.length() > 0), hasAlbum = (album != null && album.length() > 0), hasYear = (year != null && year.length() > 0);

				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					if(hasArtist) {
						title += artist;
						if(hasAlbum) {
							title += ", " + album;
							if(hasYear)
								title += ", " + year;
						} else if (hasYear)
							title += ", " + year;
					} else if(hasAlbum) {
						title += album;
						if(hasYear)
							title += ", " + year;
					} else if(hasYear)
						title += year;
					title += ")";
				}

				if(item.hasPublicUri()) {
					if(title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				title = "";
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}

			nowPlaying = title;
		}

		// The result goes through the listening_to format, or is "" when there is nothing to format.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	// For playlist rebuild requests
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isSame is taken before playlist is replaced: true when the service has no
				// playlist or holds the one shown until now.
				final boolean isSame = (audioService != null ?
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)) : false);

				// The saved modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio496269_PlaylistManager.getLoadedPlaylist();
				if(loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					transferPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Resave it locally in case this was an initial load
					savePlaylist();

					// update the list
					if(isSame)
					{
						audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// If we are currently paused and playing our playlist, then make sure
					// the blinker is on
					if(audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
							blinker.start();
					}
				}
			}
			else if("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a loaded playlist the list is built again through expansion.
				expandPlaylist();
			}
			else if ("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{

				// Same handling as PLAYLIST_LOADED, without the resave and the control bar
				// refresh, and the spinner stops afterwards.
				final boolean isSame = (audioService != null ?
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)) : false);

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio496269_PlaylistManager.getLoadedPlaylist();
				if(loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					transferPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// update the list
					if(isSame)
					{
						audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if("com.quavanor.dangdutkoplo.Audio496269.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING reacts, by
				// stopping the spinner, and a missing status is ignored.
				String statusText = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS");
				if(statusText == null)
					return;
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch(status) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
					} break;
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(!"com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.quavanor.dangdutkoplo.SetRingtoneService.ERROR".equals(action);
			}

		}
	}
	
}
