/*
 * Shows a list of audio tracks with a playback control bar, and drives playback through a bound
 * AudioService and cache state through a bound AudioCacheService. The track list is built from
 * resource arrays, or, when expandable, loaded or expanded by Audio496279_PlaylistManager, whose
 * local broadcasts hand the result back. onStart binds both services and registers the receivers,
 * and onStop releases them. Once both bindings connect, CacheStateTask reconciles each row's cache
 * record with files on disk and with the player's state. Row context menus set tracks as system
 * sounds after a settings-then-storage permission chain, manage downloads and open a track-info
 * dialog fed by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * Serves as the click listener for the control-bar buttons, and as the track-click listener and
 * context-menu builder handed to PlaylistAdapter, so row taps and long presses arrive in
 * onTrackSelected and buildContextMenu below.
 */
public class Audio496279 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable passes
	 * it this activity and the fixed string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean showHints = true;
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio496279_activity_title); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	int appNameRes = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * These flags decide both which entries buildContextMenu adds and whether
	 * onContextItemSelected acts on them; shareActionAllowed separately decides whether the
	 * toolbar share action stays in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareActionAllowed = false;

	/**
	 * Context-menu entries use these values as their group id, while the item id carries the track
	 * position, so onContextItemSelected switches on getGroupId and reads the row from getItemId.
	 */
	private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_THEN_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AUDIO = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_SHOW_PLAYER = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_RESTART = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE_AUDIO = 19;

	/**
	 * Managed-dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog
	 * and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * The body is empty and makes no super call, so any handling the superclass has for this
	 * callback does not run here.
	 */
	@Override
	protected void onUserLeaveHint() { }
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	
	/**
	 * Set by playerConnection. audioService is cleared only in onDestroy, so after onStop or a
	 * disconnect it can still hold the service from the last binding.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Runs when the player binding completes. It refreshes the control bar, reconciles the local
	 * playlist with the one the service holds, performs any pending auto-play and then tries to
	 * start the cache sync.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes out of the binder's reference, and the null checks below
			// allow for that lookup returning nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null) {
				// Receivers are unregistered between onStop and onStart, so a Paused broadcast may
				// have arrived while nobody listened; the blinking time display is restarted here
				// for a paused track of this list.
				if (isCurrentPlaylistPlaying()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// There are three cases. A service with no playlist or an empty one takes ours. A
				// service holding the same playlist keeps its instance, which this screen and its
				// adapter adopt so both share current index and order. A service playing another
				// playlist is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play runs here rather than in onCreate because playTrack needs the service.
				// The request is cleared afterwards, so a later rebind does not start the track
				// again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// Both connection callbacks call this. The task starts in whichever callback runs
			// second, when both bound flags are true.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old instance.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before mergeAndDelete is called with this screen's
			// own file name. startCacheSync runs after both, so the task reads the records as they
			// stand after those calls.
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio496279_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The bound-cache flag and cacheApi are cleared together so nothing uses a vanished
			// service.
			cacheBound = false;
			cacheApi = null;
		}
	};
	/**
	 * True from the moment a player bind is requested, here in onStart or in playTrack, until
	 * onStop unbinds. It stops onStart binding twice and tells onStop whether unbindService is
	 * needed.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * The list shown in the rows. It may be swapped for the service's instance in
	 * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so code re-reads
	 * the field instead of keeping a copy.
	 */
	private Playlist playlist;

	private AudioCacheApi cacheApi;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Starts false, so the first blinker tick hides the current time and the next one shows it
	 * again.
	 */
	private boolean blinkState = false;
	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) return;
			if (blinkState) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkState = !blinkState;
		}
	});
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from the track-info callbacks run where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the polling chain
	 * ends by itself after a pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and its text replaced, so quick taps on the shuffle or repeat indicator
	 * update a single message instead of queuing several.
	 */
	private Toast toast = null;
	private int toolbarColor;

	/**
	 * Kept apart from REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and REQUEST_ALARM_SOUND (1 to
	 * 3), which double as runtime-permission request codes. pendingRequestCode and
	 * pendingRequestItem carry the chosen action and row across the permission dialogs and the
	 * settings screen; -1 means nothing is pending.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;

	private int rotation = -1;
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no auto-play request.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;

	/**
	 * True when the resource track list must be expanded by the playlist manager. It decides
	 * whether onRestart reloads and whether onStop saves, and it is kept in saved state.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * refreshMenuItem exists only while needRefresh keeps the refresh action in the menu.
	 * progressStartPending remembers a spinner request made before the menu existed, which
	 * onCreateOptionsMenu replays.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio496279_activity_title);

		// The control bar is inflated into the stub here, before the button lookups below, which
		// would otherwise find nothing. NO_ID lets the inflated root keep the id from its own
		// layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View toolbar = musicControlsStub.inflate();
			if (toolbar == null) musicControlsStub.setVisibility(View.GONE);
		}

		// Buttons are cached in fields and looked up only while still null; setPlayButtonsVisible
		// reuses the same fields later.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A value of -1 means the app name resource has not been resolved yet.
		if (appNameRes == -1) appNameRes = AppUtils.getAppNameRes(this);

		boolean showingTrackInfo = false;
		// The local showingTrackInfo also becomes true when a track-info fetch was in progress
		// (pendingItem restored). This makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also writes statusText back, so the restored title survives the next
			// save.
			if (statusText != null) setTrackTitle(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start; after a rotation savedInstanceState is non-null and the
		// request is not repeated.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is requested from it asynchronously: with a
		// maximum age of 0 while track info is being restored, otherwise 24 * 60 * 60 * 1000 =
		// 86,400,000 ms, one day. A plain list is built here at once from the four parallel
		// resource arrays.
		if (!Audio496279_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio496279_track_types, R.array.Audio496279_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				if (this.showingTrackInfo || showingTrackInfo) {
					loadPlaylist(0);
				} else {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio496279/playlist_6";
				builder = builder.fromResources(this, R.array.Audio496279_track_files, R.array.Audio496279_track_titles, R.array.Audio496279_track_descriptions, R.array.Audio496279_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The id is this class's name, the same value expandPlaylist sets, so both ways of
				// building the list carry one id.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio496279_track_types, R.array.Audio496279_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio496279_PlaylistManager.isExpanding(this)) startRefreshAction();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adContentView);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// Color.WHITE tells applyToolbarColors to take its colors from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Color.WHITE asks for the theme's primary color; any other value is used directly, and a
	 * WHITE request with no toolbar theme keeps primaryColor's previous value. The secondary color
	 * starts equal to the primary and is replaced by the theme's derived secondary when a toolbar
	 * theme exists. Transport buttons and the title and time texts get the primary color, the
	 * shuffle and repeat indicators the secondary one.
	 */
	private void applyToolbarColors(int color) {
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	/**
	 * A white vibrant color leaves the bar background unchanged. The contrasting color then goes
	 * through applyToolbarColors, where white again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int contrastingColor) {
		if (vibrantColor != Color.WHITE) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(contrastingColor);
	}

	/**
	 * The player is bound only when no bind is outstanding, while the cache service is bound on
	 * every start, matching the unbind in onStop. Each receiver is created and registered only
	 * when its field is null, and onStop nulls the fields, so every start registers one of each.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.quavanor.dangdutkoplo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");
			filter.addAction("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Called again from onServiceConnected once the player binding completes.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are handled here: EXPANDED status triggers a fresh expansion from
		// resources, SAVED a load, and other states are left alone.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio496279_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist unless it is less than a day old
				loadPlaylist(24 * 60 * 60 * 1000);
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
	
	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's preferences before the screen goes to the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContentView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adContentView);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving.
		if (playlistExpandable && !Audio496279_PlaylistManager.isSaving(this)) savePlaylist();

		// The cache task reads both service fields from a background thread, so it is cancelled
		// before the bindings go away.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		
		// Unbinds the player only when a bind was requested, and clears both flags so the next
		// onStart binds again.
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds, so the binding is released even before it has connected.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title and seek bar makes the next setTrackTitle and updateSeekBar
		// look the views up again. A null titleView also makes updateSeekBar refresh the title
		// from the service.
		titleView = null;
		seekBar = null;

		stopRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels a running track-info fetch and forgets its item before the screen goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		// A paused track's blink would otherwise tick on, holding this screen.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change recreation; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item of a fetch still in progress is saved, so onCreate can restore it and
		// onPrepareDialog can start the fetch again for the recreated dialog.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing with its view. Otherwise no
		// TrackInfoScrollY entry is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager, through its static setPlaylist, a list built without fromResources but
	 * carrying folder, modes and id, then sends EXPAND with the resource array ids and the JSON
	 * file name. SAVE_AFTER_EXPANDING is set to true, and the PLAYLIST_EXPANDED handler, unlike
	 * the PLAYLIST_LOADED one, does not call savePlaylist. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496279_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio496279/playlist_6";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio496279_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496279_track_files);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496279_track_titles);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496279_track_descriptions);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496279_track_types);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496279_playlist.json");
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and otherwise just swaps its playlist, then restores the
	 * saved scroll row. Pending auto-play starts only once both the list and the service exist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496279));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist == null) return;
		if (audioService == null) return;

		if (autoPlayTrackIndex >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so this plays when the service is stopped, or when it is
			// paused on a different playlist. For example, a service paused on this same playlist
			// keeps its track, and a service that is neither stopped nor paused is not
			// interrupted. The request is cleared either way.
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) playTrack(autoPlayTrackIndex);
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) playTrack(0);
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local current index first, then hands the whole playlist to the service and starts
	 * its play action with TRACK_INDEX; startService keeps playback going after this screen
	 * unbinds. The item comes from the adapter, so nothing plays without an adapter or without a
	 * service reference.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			
			// Clearing titleView makes updateSeekBar replace whatever title is showing with the
			// service's now-playing text.
			titleView = null;
			// A service reference without a live binding, as after onServiceDisconnected, is bound
			// again with the start intent; onServiceConnected then refreshes the bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Modes live in a preferences file of their own, separate from the per-activity preferences
	 * that hold the list position.
	 */
	private static final String PLAYBACK_MODE_SETTINGS = "com.quavanor.dangdutkoplo.AudioActivity";
	private static final String SETTING_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SETTING_REPEAT_MODE = "REPEAT_MODE";
	private SharedPreferences getPrefs() { return getSharedPreferences(PLAYBACK_MODE_SETTINGS, Context.MODE_PRIVATE); }
	/**
	 * Applies the mode to the service, the local list and the indicator. It then stores the enum
	 * name with commit, which writes synchronously, and getSavedRepeatMode parses that name back
	 * with valueOf.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTING_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	/**
	 * The local playlist is reshuffled first. The service copy is reshuffled only when its order
	 * differs from the local one, so a shared instance is never shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTING_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	/**
	 * getSavedRepeatMode defaults to OFF, so the list and service fallbacks are reached only when
	 * no preferences object is returned. A stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	/**
	 * Same precedence as getRepeatMode: the stored preference, whose default is SEQUENTIAL, then
	 * the list, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) repeatMode = Playlist.RepeatMode.valueOf(settings.getString(SETTING_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(SETTING_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first completely visible row; NO_POSITION, as with an empty list, is stored as 0,
	 * so restoreListPosition scrolls to the top. The current track is saved only when a list
	 * exists.
	 */
	private void saveListState() {
		if (layoutManager == null) return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar only when shareActionAllowed, and removed
	 * otherwise. The refresh item is kept only while needRefresh. Keeping a reference lets
	 * startRefreshAction swap in the spinner, and a spinner requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionAllowed) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) startRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks the on entry, and the repeat entry defaults to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = submenu.findItem(menuId);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
				}
				MenuItem subItem = submenu.findItem(menuId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries take effect only with a list loaded. The refresh entry saves the scroll row
	 * before re-expanding, since the expanded list replaces the adapter's content.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				String temp = "";
				// Share text prefers the service's now-playing line, skipping the no_track
				// placeholder, plus the item's URI when it is public. Without a loaded track it
				// describes the local current track. If there is neither text nor a URI, it falls
				// back to listening_to with the app name.
				if (audioService != null && audioService.isTrackLoaded()) {
					temp = audioService.getNowPlayingText();

					if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
						temp = getString(R.string.listening_to, temp);
					} else {
						temp = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasPublicUri()) {
						if (temp.length() > 0) temp += " ";
						temp += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					temp = describeTrack(playlist.getCurrentItem());
				}

				if (temp.length() == 0) {
					temp = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, temp);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped; a paused track still counts, which keeps the control bar showing it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isCurrentPlaylist = audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrentPlaylist;
	}

	/**
	 * Each entry is added with the action as group id and the row position as item id. The
	 * ringtone entry needs a phone radio. Download entries depend on the row's cache record:
	 * delete when downloaded, cancel while queued or downloading, otherwise download-and-play and
	 * download.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist == null || !playlist.isValidIndex(itemPosition)) return;

		AudioItem item = playlist.getItem(itemPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(CONTEXT_MENU_ITEM_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		// The download entries follow the row's cache record, so they wait for the bound cache
		// service.
		if (item != null && cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
			CacheItem cacheItem = cacheService.isDownloaded(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
			if (cacheItem.downloaded) {
				menu.add(CONTEXT_MENU_ITEM_DELETE_AUDIO, itemPosition, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, itemPosition, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(CONTEXT_MENU_ITEM_DOWNLOAD_THEN_PLAY, itemPosition, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_ITEM_DOWNLOAD_AUDIO, itemPosition, 0, R.string.audio_context_menu_download);
			}
		}
		if (shareAllowed) menu.add(CONTEXT_MENU_ITEM_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position recorded in buildContextMenu, and -1 is not one of
		// ours.
		int itemPosition = item.getItemId();
		if (itemPosition == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Sound entries first make sure system settings are writable. If they are not, the
			// write-settings dialog runs first, and onActivityResult continues into
			// requestStoragePermission with the remembered row.
			case CONTEXT_MENU_ITEM_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE, itemPosition);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, itemPosition);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_SOUND, itemPosition);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemPosition);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM_SOUND, itemPosition);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemPosition);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null) {
							String temp = describeTrack(audioItem);
							if (temp.length() == 0) {
								temp = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, temp);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			case CONTEXT_MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null) {
						// The fetch itself starts in onPrepareDialog, which reads pendingItem when
						// the progress dialog is shown.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_SHOW_PLAYER:
				playTrack(itemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_ITEM_PLAY:
				playTrack(itemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_ITEM_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; for any other row they do nothing.
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemPosition);
					if (isCurrentPlaylist) {
						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemPosition);
					if (isCurrentPlaylist) {
						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_RESTART:
				if (audioService != null && playlist != null) {
					boolean handled = false;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemPosition);
					// Restart on the current track seeks the player to 0 and resets the stored
					// position. On any other row only the cache service's stored position is
					// reset, which needs the cache binding. The rows are redrawn only when
					// something was handled.
					if (isCurrentPlaylist) {
						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setPlaybackPosition(playlist.getUri(itemPosition), 0);
							handled = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(itemPosition), 0);
							handled = true;
						}
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(itemPosition), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DOWNLOAD_THEN_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Builds a PendingIntent that plays this row in AudioService with the
							// list id, manager action prefix and title, and nests another
							// PendingIntent that loads the saved JSON list; the cache service
							// receives it with the download request. Each PendingIntent gets a
							// fresh IdGenerator request code, so one built earlier with a matching
							// intent and code is not reused with its old extras.
							int requestCode = IdGenerator.next();
							Playlist queue = playlist;
							String autoPlayTrackTitle = audioItem.title;
							Intent autoPlayIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", itemPosition);
							autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
							if (queue != null) autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_ID", queue.id);
							autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio496279_PlaylistManager.getActionPrefix());
							if (autoPlayTrackTitle != null && !autoPlayTrackTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.TITLE", autoPlayTrackTitle);
							}
							Intent audioPlaylistLoadIntent = Audio496279_PlaylistManager.createLoadIntent(this, "Audio496279_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), audioPlaylistLoadIntent, 0);
							autoPlayIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (pendingIntent != null) {
								// Without a bound cache service, the download request goes through
								// startService with the same PendingIntent as AUTOPLAY_INTENT.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DOWNLOAD_AUDIO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Queues through the bound service when it is available, otherwise
							// sends a DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DELETE_AUDIO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null) {
						// Deletion falls back to a DELETE intent when the cache service is not
						// bound.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Remembers the action and row first, since the rationale dialog and the system permission
	 * prompt both return later through callbacks. With storage already granted, the sound is set
	 * at once and the pending fields are cleared. Otherwise the result comes back in
	 * onRequestPermissionsResult under requestCode.
	 */
	private void requestStoragePermission(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingRequestItem = itemPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The positive button requests with pendingRequestCode,
										// which still holds the requestCode stored above;
										// declining clears both fields.
										ActivityCompat.requestPermissions(Audio496279.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument,
	 * BUTTON_POSITIVE versus the rest.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The row comes from pendingRequestItem rather than from the result, and a denial sets
	 * nothing. Both pending fields are cleared after every result, including ones passed on to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Stores the action and row, then offers to open the system write-settings screen for this
	 * package; its result reaches onActivityResult as REQUEST_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingRequestItem = itemPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.quavanor.dangdutkoplo"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestItem = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so it returns true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/** {@link AsyncTask} that brings the cache state of every playlist track up to date */
	private CacheStateTask refreshTask;
	/**
	 * Reconciles the rows with the cache once both services are bound.
	 */
	private void startCacheSync() {
		if (serviceBound && cacheBound) {
			refreshTask = new CacheStateTask();
			refreshTask.execute();
		}
	}
	/**
	 * Runs its loop on a background thread and reports true when any cache record changed, so
	 * onPostExecute redraws the rows only then. It reads playlist, audioService and cacheService
	 * from the activity, which is why onStop cancels it before unbinding.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean retval = false;
			if (playlist == null || cacheService == null) return retval;

			// A file counts as present only when auto-caching is on, so with it off every
			// downloaded row is unflagged below. For example, autoCache false with a real file on
			// disk still leaves fileExists false and calls setFlagged(uri, false).
			boolean autoCache = CachePrefs.isCacheEnabled();
			boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

			if (audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// isCurrentTrack is only used together with isCurrentPlaylist, so when the service
				// holds another list the item compared against does not affect the result.
				AudioItem nowPlayingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

				int trackCount = playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
					// The task could take a long time running through all the tracks, so check for cancellation during the iteration
					if (isCancelled()) break;
					AudioItem item = playlist.getItem(trackIndex);
					if (item == null) continue;

					String uri = item.uri;
					boolean isCurrentTrack = item.isSameAs(nowPlayingItem);
					boolean isDownloaded = cacheService.isDownloaded(uri);
					if (isDownloaded) {
						CacheItem cacheItem = cacheService.getCacheItem(uri);
						// Two mismatches are corrected. A record flagged downloaded whose file is
						// gone loses the flag. A record in state DOWNLOADED without the flag gets
						// it when the file exists, or drops back to NONE when it does not.
						if (cacheItem.downloaded) {
							boolean fileExists = false;
							if (autoCache && cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
								String path = cacheService.getFilePath(cacheItem.filePath);
								File f = new File(path);
								if (f.exists()) {
									fileExists = true;
								}
							}
							if (!fileExists) {
								cacheService.setFlagged(uri, false);
								retval = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (autoCache && cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
								String path = cacheService.getFilePath(cacheItem.filePath);
								File f = new File(path);
								if (f.exists()) {
									fileExists = true;
								}
							}
							if (fileExists) {
								cacheService.setFlagged(uri, true);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							retval = true;
						}

						CacheItem.CacheState itemState = cacheItem.state;
						// With auto-download enabled, tracks still marked QUEUED are queued
						// again. Live streams and items that can't be downloaded are skipped.
						if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								cacheService.queueDownload(item.uri);
							}
						} else if(itemState == CacheItem.CacheState.PLAYING ||
								itemState == CacheItem.CacheState.STREAMING) {
							// Rows still marked PLAYING or STREAMING that are not the service's
							// current track of this list are set to STOPPED, clearing marks left
							// from earlier playback.
							if (!isCurrentPlaylist || !isCurrentTrack) {
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								retval = true;
							}
						}
					}

					// The current track's mark follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused, and unchanged otherwise. Because this reports
					// a change each time, a playing or paused current track always leads to a row
					// refresh.
					if (isCurrentPlaylist && isCurrentTrack) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							retval = true;
						} else if (audioService.isPaused()) {
							cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							retval = true;
						}
					}
				}
			} else {
				// Without a player only the file checks run; no play-state marks are touched.
				int trackCount = playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
					// The task could take a long time running through all the tracks, so check for cancellation during the iteration
					if (isCancelled()) break;
					AudioItem item = playlist.getItem(trackIndex);
					if (item == null) continue;

					String uri = item.uri;
					boolean isDownloaded = cacheService.isDownloaded(uri);
					if (isDownloaded) {
						CacheItem cacheItem = cacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							boolean fileExists = false;
							if (autoCache && cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
								String path = cacheService.getFilePath(cacheItem.filePath);
								File f = new File(path);
								if (f.exists()) {
									fileExists = true;
								}
							}
							if (!fileExists) {
								cacheService.setFlagged(uri, false);
								retval = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (autoCache && cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
								String path = cacheService.getFilePath(cacheItem.filePath);
								File f = new File(path);
								if (f.exists()) {
									fileExists = true;
								}
							}
							if (fileExists) {
								cacheService.setFlagged(uri, true);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							retval = true;
						}
					}
				}
			}

			return retval;
		}

		@Override
		protected void onPostExecute(Boolean downloadStateChanged) {
			if (isCancelled()) return;
			if (downloadStateChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Checks run in order: external storage mounted, a list present, a valid row, not a live
	 * stream, and for ringtones a phone radio; each failure shows its own toast. The work is left
	 * to SetRingtoneService, whose result broadcasts SetRingtoneReceiver receives but does not act
	 * on.
	 */
	private void setAsSound(int itemPosition, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound kind for the toasts; any type other than the three RingtoneManager constants
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String retval = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				retval = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				retval = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				retval = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return retval;
	}

	/**
	 * Assumes a phone unless a TelephonyManager reports PHONE_TYPE_NONE, so an absent telephony
	 * service counts as capable.
	 */
	private boolean isPhoneCapable() {
		boolean retval = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			retval = false;
		}
		return retval;
	}

	/**
	 * Drops every broadcast unless the service holds this screen's playlist, so another screen's
	 * playback does not change this control bar or its rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.STATE");
				intent.getIntExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				// Preparing and Playing show the pause button and stop the blink. Paused shows the
				// play button and starts the blink. Stopped zeroes the bar and blanks the title
				// unless it already shows no_track. The rows are redrawn after any state change.
				switch (playbackState) {
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						setPlayButtonsVisible(true);
						resetBlinker();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar reads the new duration and restarts the one-second
						// polling.
						updateSeekBar();
						setPlayButtonsVisible(true);
						resetBlinker();
						break;
					case Paused:
						setPlayButtonsVisible(false);
						if (blinker != null) blinker.start();
						break;
					case Stopped:
						// onStop clears the seekBar field, so a Stopped broadcast looks the view
						// up again before zeroing it.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						resetBlinker();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String string = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.NOW_PLAYING_TEXT");
				// An empty or absent text shows no_track. A new text arriving while the player is
				// stopped blanks the title instead, unless the title already shows no_track.
				if (string == null || string.length() == 0) {
					string = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						string = "";
					}
				}
				setTrackTitle(string);
			} else if ("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.quavanor.dangdutkoplo.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Receives the manager's results. Loaded and expanded lists both take the modes from
	 * preferences, are reconciled with the service's list and shown. They are handed back to the
	 * service when it held this screen's list or none, and only a loaded list is saved again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: a service with no list counts as holding
				// ours, one with a different list does not. For example, with the service playing
				// another screen's list, serviceHasOurPlaylist stays false and that playback is
				// left alone.
				boolean serviceHasOurPlaylist = false;
				if (audioService != null) {
					serviceHasOurPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
						serviceHasOurPlaylist = false;
					}
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio496279_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved again through the manager, with the modes just
					// applied.
					savePlaylist();

					if (serviceHasOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					// A paused track of this list restarts the blinking time display, as in
					// onServiceConnected.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						switch (audioService.getState()) {
							case Paused:
								if (blinker != null) blinker.start();
								break;
						}
					}
				}
			} else if ("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as PLAYLIST_LOADED but without saving; the spinner stops
				// afterwards even when no list arrived.
				boolean serviceHasOurPlaylist = false;
				if (audioService != null) {
					serviceHasOurPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
						serviceHasOurPlaylist = false;
					}
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio496279_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceHasOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAction();
			} else if ("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion error stops the refresh spinner; load and save errors are
					// ignored here.
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	
	/**
	 * Last text passed to setTrackTitle. It is kept even while the title view cannot be found, and
	 * compared against no_track to decide whether a new title may replace it.
	 */
	private String statusText;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog, saved and restored across recreation so onPrepareDialog
	 * can refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the row whose info is being fetched and pendingTask the fetch running for it;
	 * loadTrackInfo and the cancel paths set both back to null.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	boolean showingTrackInfo;
	volatile String lastBadUrl;
	
	/**
	 * True for a non-null URL that differs from lastBadUrl. A null lastBadUrl makes every non-null
	 * URL differ, and a null URL gives false.
	 */
	private boolean isDifferentTrackUrl(String url) {
		boolean retval = (url != null && !url.equals(lastBadUrl));
		return retval;
	}
	
	/**
	 * Clears the pending fetch at once, then posts the dialog work to the handler, so the views
	 * are touched on the handler's thread. A non-empty Shoutcast song title is appended to the row
	 * title after a blank line. Artist, album and year are blanked, and the dialog shows the row's
	 * description.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_PROGRESS);
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");

						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
						} else trackInfoTitle = item.title;
						// A status of 0 reads as offline and any other value as online; the
						// remaining lines list listeners and bitrate.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentTrackUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Dialogs are created once per id and then prepared again on each showDialog. The track-info
	 * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and closing the
	 * dialog either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progress;
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops a running fetch and removes the dialog, so
						// the next showDialog creates it afresh.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
		}
		if (dialog == null) dialog = super.onCreateDialog(id);
		return dialog;
	}
	
	/**
	 * Runs on every showDialog and when managed dialogs are restored after recreation, so this is
	 * where the info fields are rendered and where a fetch is started again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// A restored dialog with nothing to show is left as is.
			if (!showingTrackInfo) return;
			if (trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, Shoutcast, description) shows its
				// heading, rule and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the restored offset is applied after the description has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams query stream info unless the URL equals lastBadUrl, in which case
				// the dialog opens at once with empty Shoutcast info.
				if (item.type.isLiveStream()) {
					if (isDifferentTrackUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.MediaListener callback = new Audio496279MediaListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						loadTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					TagCallback trackInfoCallback = new Audio496279TagListener(this, item);
					// Assets are opened relative to the list's folder: for example, uri a.mp3 in
					// folder Audio496279/playlist_6 opens Audio496279/playlist_6/a.mp3, while an
					// empty folder leaves the bare uri. An IOException clears the pending fetch
					// and posts Audio496279TrackInfoRunnable instead.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
						pendingTask = assetTask;
						try {
							String filename = item.uri;
							String pathOnly = playlist != null ? playlist.folder : "Audio496279/playlist_6";
							if (pathOnly != null && !"".equals(pathOnly)) {
								filename = pathOnly + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio496279TrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is removed on a later handler turn
				// rather than inside onPrepareDialog.
				handler.post(new Runnable() {
					@Override public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}
	
	/**
	 * On return from the write-settings screen, if writing is now allowed and a row is pending,
	 * the flow continues into the storage check; otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestItem != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestItem);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * This builds a line like "Song (Artist, Album, 1999)", using only the parts that exist, and
	 * appends the URI for linked items. An untitled item falls back to its URI. The result is
	 * wrapped in listening_to, or "" when there is nothing to wrap.
	 */
	private String describeTrack(AudioItem item) {
		String temp = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				temp = title;
				if (item.hasPublicUri()) {
					if (temp.length() > 0) temp += " ";
					temp += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					temp = item.uri;
				}
			}
		}
		// A track with no title and no URI yields an empty string, which both callers replace with
		// the app-name text.
		temp = temp.length() > 0 ? getString(R.string.listening_to, temp) : "";
		return temp;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play hands the list to the service and plays its current index, or 0 when there is no
		// list. It needs a service reference and does nothing otherwise.
		if (id == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			startIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
			startService(startIntent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// While the service holds this list, previous and next go to the service. Otherwise
			// only the local cursor moves and the rows are redrawn, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
			}
		}
	}
	
	/**
	 * Shows the indeterminate spinner in place of the refresh item, or records the request when
	 * the menu has not been created yet.
	 */
	private void startRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressStartPending = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears the field. When the service does
	 * not hold this list, the whole bar is reset to the idle no_track state and the rows are
	 * redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when the view is not cached or still shows no_track, so
			// an error text set by a broadcast stays put.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int total = audioService.getDuration();
			if (total != -1) {
				setTotalTime(TimeFormat.format(total));
			} else {
				setTotalTime("0:00");
			}
			// Polling starts only during playback; progressUpdater keeps it going from there.
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}
		// The listener is installed again on each call. User drags update the time text, and they
		// seek the player only while it holds this list.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}
		});
		setPlayButtonsVisible(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the JSON list, passing maxAgeMillis with it; the result comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.action.LOAD", null, this, Audio496279_PlaylistManager.class);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496279_playlist.json");
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list goes to the manager through its static setPlaylist before the SAVE intent is sent;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496279.PlaylistManager.action.SAVE", null, this, Audio496279_PlaylistManager.class);
		intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496279_playlist.json");
		Audio496279_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * show means playing: the pause button appears and the play button hides. It is forced false
	 * when the service holds another list, so that case shows play.
	 */
	private void setPlayButtonsVisible(boolean show) {
		show = show && isCurrentPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (show) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * SHUFFLE only changes the tint to the primary color and keeps the current icon; other modes
	 * reset the icon and use the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null) return;
		switch (shuffleMode) {
			case SEQUENTIAL: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
	 * tint, OFF with the secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		switch (repeatMode) {
			case OFF: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses one Toast, created on first use, so each new text replaces the previous message.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Time views are looked up lazily and cached; unlike the title view, they are not cleared in
	 * onStop.
	 */
	private TextView totalTimeView;
	private void setTotalTime(String s) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(s);
	}

	private TextView currentTimeView;
	private void setCurrentTime(String s) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(s);
	}

	private TextView titleView;
	/**
	 * statusText is recorded even when the title view cannot be found.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(s);
	}

	/**
	 * Does nothing until the current-time view has been looked up. Otherwise it stops the blinker
	 * and makes the time visible again, whatever phase the blink was in.
	 */
	private void resetBlinker() {
		if (blinker == null || currentTimeView == null) return;
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * When the service holds another instance of the same list, the new list's current index is
	 * moved to the service's current track. The service list's index is used if it still points at
	 * that track; otherwise the track is searched by item, then by URI. A different list makes it
	 * return without touching the service; otherwise the player state is copied and the new list
	 * handed to the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers pass this.playlist, so the instance check compares the service's list
				// with the argument itself.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (servicePlaylist.isSamePlaylist(playlist)) {
						int servicePos = servicePlaylist.getCurrentIndex();
						boolean currentItemMatches =
								servicePos != -1 &&
										AudioItem.areSameTracks(servicePlaylist.getItem(servicePos), audioService.getCurrentItem());
						if (!currentItemMatches) {
							servicePos = -1;
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								servicePos = playlist.indexOfItem(item);
								if (servicePos == -1) servicePos = playlist.indexOfUri(item.uri);
							}
						}
						if (playlist.isValidIndex(servicePos)) playlist.setCurrentIndex(servicePos);
					} else {
						return;
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}
}
