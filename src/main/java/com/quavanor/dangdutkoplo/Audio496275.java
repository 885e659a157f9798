/*
 * Shows a playlist of audio tracks and drives a bound playback service from the control bar, the
 * list rows, the options menu and the context menu. onStart binds the audio service and the cache
 * service and registers local receivers for playback state, ringtone results and playlist-manager
 * results; onStop unbinds and unregisters them. The playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by the playlist manager service, whose
 * broadcasts swap in the new list and hand it to the audio service. Once both services are
 * connected, a background task reconciles each row's cache record with the files on disk and with
 * the current playback state. Context-menu actions set sounds after permission checks, queue or
 * delete downloads, and open a track-info dialog that background tasks fill in.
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
import android.support.annotation.ColorInt;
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

public class Audio496275 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    private static boolean autoResumeEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is the only
     * place it is used here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListState can read the first fully visible row and
     * restoreListPosition can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on each refreshPlayerUi call and set to null in onStop, so the progress
     * updater and the position broadcasts do nothing while the screen is stopped.
     */
    private SeekBar seekBar;
    /**
     * The three text views are found lazily by setCurrentTime, setTotalTime and setTrackTitle, and
     * cached after the first lookup that succeeds.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set back to null by onStop and playTrackAt; refreshPlayerUi reads a null here as a reason to
     * rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Found lazily in onCreate or updatePlayButtons; only one of the two buttons is visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one already
     * on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Starts as a translucent white until applyToolbarColors reads the toolbar theme. It tints the
     * play, pause, previous and next icons, the title, the times and any indicator whose mode is
     * active.
     */
    @ColorInt
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors sets
     * it to the primary color first, then to the theme's secondary color when a toolbar theme
     * exists.
     */
    @ColorInt
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background of the control bar, set only when onToolbarSwatchReady receives a value other
     * than -1.
     */
    @ColorInt
    private int toolbarColor;

    /**
     * Replaced in three places: by the service's own instance in onServiceConnected when both are
     * the same playlist, and by the manager's current list on the LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * serviceBound becomes true only on connection. serviceBinding becomes true when a bind is
     * requested and stays true after the connection until onStop, where it decides whether the
     * audio binding is released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read together with serviceBound by startCacheSync, so the sync task runs only once both
     * connections are up.
     */
    private boolean cacheBound;
    private boolean retainedInstance;

    /**
     * Both references come from the binders in the connection callbacks; either may be null before
     * connecting, so most callers check them first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Local broadcasts stay inside this app's process; every receiver of this screen is registered
     * and unregistered through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest sync task; onStop cancels it so its loop stops early and onPostExecute skips the
     * redraw.
     */
    private CacheSyncTask cacheTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which context-menu entries buildContextMenu adds and whether
     * onContextItemSelected acts on them. With shareEnabled and shareMenuEnabled false, the share
     * entry is left out of the context menu and removed from the options menu.
     */
    private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Toggled on each blinker tick; when it is true the tick makes the current time visible again,
     * otherwise it hides it.
     */
    private boolean titleBlinkOn = false;
    /** The text last shown as the track title. */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so runnables that the
     * track-info callbacks post through it run on the UI thread, where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    /** The app's label string resource. */
    int appNameRes = -1;
    /** The permission request waiting for the user's answer. */
    private int pendingPermissionRequest = -1;
    /** The playlist position waiting for the permission request. */
    private int pendingTrackIndex = -1;
    /** The last detected rotation. */
    private int rotation = -1;
    /** The track to play as soon as the service and the playlist are ready. */
    private int autoPlayTrack = -1;
    /** Allows queueing a track to be auto-played, if playlist expansion succeeds. */
    private boolean autoPlayPending;
    /**
     * Set from Playlist.isExpandable on the track-type and track-file arrays and kept across
     * recreation in the bundle. When true, the list comes from the playlist manager, onStop asks
     * it to save and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;
    /** Set when the refresh action is shown in the options menu. */
    private boolean needRefreshAction;
    /** Set when the refresh animation should start once the menu item exists. */
    private boolean progressWhenReady;
    /** Menu item that animates when action is refreshing. */
    private MenuItem refreshMenuItem;

//#############################################
//# TRACK INFO
//#############################################

    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /** The track title. */
    String trackInfoTitle;
    /** The recording album. */
    String trackInfoAlbum;
    /** The recording artist(s). */
    String trackInfoArtist;
    /** The recording year. */
    String trackInfoYear;
    /** The stream status and listener statistics. */
    String trackInfoShoutcast;
    /** The track description. */
    String trackInfoDescription;
    /** The track info scroll view scroll location in pixels. */
    int trackInfoScrollY;
    /** The track being queried for information. */
    AudioItem pendingItem;
    /** The task that gets track information in a background thread. */
    TrackInfoTask infoTask;
    /** The track info view. */
    private View trackInfoView;
    /** The url of the last stream whose status page was bad. */
    volatile String lastBadUrl;

//#############################################
//# CONSTANTS
//#############################################

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate under the same names;
     * the pending track-info item travels as a Parcelable under the GettingTrackInfo key.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key under which lastBadUrl is saved and restored.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /** Name for shared preferences xml file that stores user settings for this activity. */
    static final String ACTIVITY_NAME = "com.quavanor.dangdutkoplo.AudioActivity";
    /** Retain the last selected repeat mode in shared preferences xml file. */
    public static final String BUNDLE_REPEAT_MODE = "REPEAT_MODE";
    /** Retain the last selected shuffle mode in shared preferences xml file. */
    public static final String BUNDLE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The file the playlist manager loads from and saves to; it goes into the LOAD, SAVE and
     * EXPAND intents and into the pending load intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio496275_playlist.json";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the maximum age when a saved
     * playlist is loaded; onCreate passes 0 instead while a track-info dialog is being restored.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /** Request write settings code. */
    private static final int REQUEST_WRITE_SETTINGS = 50;
	/** Track info dialog identifier. */
	static final int TRACK_INFO_AVAILABLE_DIALOG_ID = 2;
	/** Progress dialog shown while getting track info. */
	static final int TRACK_INFO_DIALOG_ID = 3;

    /**
     * Context-menu group ids. Each entry's item id is the row position, so the group picks the
     * action and the id picks the row. The ringtone, notification and alarm ids also serve as
     * permission request codes, which onRequestPermissionsResult switches on.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int INFO_GROUP_ID = 6;
    private static final int PLAY_STREAM_GROUP_ID = 11;
    private static final int CACHE_ADD_GROUP_ID = 12;
    private static final int CACHE_REMOVE_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int RESUME_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int CLEAR_BOOKMARK_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_GROUP_ID = 19;

//#############################################
//# SERVICE CONNECTIONS AND TIMERS
//#############################################

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binds. The player UI is refreshed first, then the two
        // playlists are reconciled, and only after that is a queued auto-play started, so the
        // track index refers to the list the service actually holds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService may still be null after this, which is why each following step checks
            // it before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar, times, title and play buttons are redrawn as soon as the service is
            // known.
            refreshPlayerUi();

            // A track of this playlist that is already paused restarts the blinking time display,
            // so a reconnecting screen shows the pause without waiting for a state broadcast.
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                // If the service already holds a non-empty list isSamePlaylist matches, that
                // instance is adopted so the activity and the service share one object and the
                // service's current index and state are kept. A different list in the service is
                // left alone, so reconnecting never takes over another playlist's playback. An
                // empty service is given this playlist.
                if (audioList != null && audioList.size() != 0) {
                    if (playlist.isSamePlaylist(audioList)) {
                        playlist = audioList;
                        // Reset to zero with auto-resume turned off, as playTrackAt also does
                        // whenever it hands the service a playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index from the starting intent wins over autoPlayPending. For
                // example, a launch with AutoPlayTrack 3 calls playTrackAt(3) and sets
                // autoPlayTrack to -1, so a later reconnect does not play track 3 again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn from the saved modes once the service can report them
            // too.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
            // Whichever of the two connections completes second is the one whose startCacheSync
            // call actually starts the task.
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at its cache file, merges
     * this screen's older cache file into it, and then tries the sync; on disconnect it clears the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Done on every connect and before startCacheSync, so the sync task reads the records
            // after the merge.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio496275_cache.dat");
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
        // Runs only when both services are bound. Each call starts a new task that holds this
        // activity as owner; onStop cancels the latest one.
        if (serviceBound && cacheBound) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /** Blinks the current time while the player is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the visibility of the current time. stopTitleBlink and onDestroy stop
        // it; a Paused broadcast or a reconnect to a paused track starts it.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // With titleBlinkOn false the view is hidden and the flag becomes true, so the
                // next tick shows it again; the time therefore alternates between shown and
                // hidden.
                if (titleBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once per run. A position of -1 is passed to the seek bar,
        // which ProgressBar clamps to its minimum, and the time shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable re-posts itself every 1000 ms only while the service plays.
                    // Once playback pauses or stops the chain ends, and refreshPlayerUi starts it
                    // again on the next Playing state.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio496275.this.progressUpdater, 1000L);
                }
            }
        }
    };

//#############################################
//# ACTIVITY
//#############################################

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496275_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496275_activity_title);

        // The control bar is inflated from a stub. With NO_ID the inflated root keeps the id from
        // its own layout rather than taking one from the stub; when no stub exists, the controls
        // are taken straight from the main layout.
        final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if it is not cached yet, and each uses this activity as
        // its click listener, so onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton playlistModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (playlistModeIndicator != null)
            playlistModeIndicator.setOnClickListener(this);

        final ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
            repeatModeIndicator.setOnClickListener(this);

        // The layout must contain the recycler, since it is used here without a null check; it
        // keeps a fixed size and a vertical linear layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        if (appNameRes == -1)
            appNameRes = AppUtils.getAppNameRes(this);

        // A restored dialog or a pending track-info query sets showTrackInfo, which makes the
        // playlist load below use a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The last title is shown at once, before the service connects and refreshPlayerUi can
            // supply a fresh one.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent startIntent = getIntent();
        // The auto-play index is read only on first creation, so a recreated screen does not start
        // the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is idle, the list is either loaded from its saved file (when
        // expandable) or built at once from the resource arrays. If the manager is busy, a
        // recreated screen keeps its restored flags and waits for the manager's broadcast, while a
        // fresh screen recomputes whether the list is expandable.
        if (!Audio496275_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496275_track_types, R.array.Audio496275_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a restore with the info dialog showing passes 0L; an ordinary start
                // passes 86,400,000 ms.
                startPlaylistLoad(showingTrackInfo || showTrackInfo ? 0L : ONE_DAY_IN_MILLISECS);
            } else {
                // The same folder is used by expandPlaylist and serves as the asset folder when
                // track info is read from a bundled file.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio496275/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio496275_track_files,
                        R.array.Audio496275_track_titles,
                        R.array.Audio496275_track_descriptions,
                        R.array.Audio496275_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the class name, as in expandPlaylist, so lists built on either path
                // carry the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496275_track_types, R.array.Audio496275_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the refresh animation; if the menu does not exist
            // yet, startRefreshAnimation only records that it should start later.
            if (Audio496275_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColors to take the primary color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A primaryColor of -1 means "take it from the toolbar theme"; since -1 is also opaque white,
     * a swatch of pure white is treated the same way. When the theme id is 0, the previous primary
     * color stays. The accent starts equal to the primary and becomes the theme's secondary color
     * when a theme exists. Controls and text get the primary tint; the two mode indicators get the
     * accent, which updateShuffleIndicator and updateRepeatIndicator later override by mode.
     */
    private void applyToolbarColors(@ColorInt int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        accentColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);

        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle= (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.primaryColor);
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView playlistModeIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playlistModeIndicator != null)
            playlistModeIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
            repeatModeIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.primaryColor);
    }

    /**
     * The control bar background changes only for a real swatch color (not -1); the icon and text
     * colors are then re-applied, and a primaryColor of -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int toolbarColor, @ColorInt int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Returns the activity type in lower case followed by "_event", which is "audio_event".
     */
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the player type, binds both services, registers the three receivers and redraws
     * the player UI. The audio bind is skipped while a binding exists or is pending; the cache
     * bind happens on every start and is matched by the unconditional unbind in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.quavanor.dangdutkoplo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null; onStop sets the field back to
        // null after unregistering, so every start and stop pair registers and unregisters exactly
        // once.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Ensure the seekbar and title get updated
        refreshPlayerUi();
    }

    /**
     * Applies only to an expandable list. When the manager's status is EXPANDED the list is
     * expanded again; when it is SAVED the saved file is reloaded with a one-day maximum age; any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio496275_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_IN_MILLISECS);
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
     * Each time the screen leaves the foreground, the first visible row and the playlist state are
     * written to this activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart acquired and asks the playlist manager to save an expandable list,
     * unless it is already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio496275_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistService();
        }
        // The sync task is cancelled before the cache binding goes away, because it reads the
        // owner's cacheService on its background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBinding) {
            // A binding is released even before it completes. Both flags reset so the next onStart
            // binds again.
            unbindService(audioConnection);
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
        // Clearing these views stops the progress updater and the position handler from writing to
        // them; the next refreshPlayerUi looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressWhenReady, so a menu rebuilt later does not restart an
        // animation for a refresh that is no longer tracked.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info query and drops the pending item, then stops the blinker
        // before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A paused track's blink would otherwise tick on, holding this screen.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause sets the flag back
        // to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a query is in progress; onCreate treats its
        // presence as a reason to show the info flow again. The scroll offset is read from the
        // live dialog only while it shows; otherwise the key is absent and onCreate reads 0.
        if (pendingItem != null)
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

//#############################################
//# INNER CLASS: AudioCacheServiceReceiver
//#############################################

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

//#############################################
//# INNER CLASS: AudioServiceReceiver
//#############################################

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every branch first requires the service to be playing this playlist, so broadcasts about
         * another screen's playback leave these controls alone. State changes update the buttons,
         * the blinking and the progress, and then redraw the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the extra to hold the exact name of a PlaybackState; a null or
                // unknown name throws.
                final String state = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, blinking stops and the progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // refreshPlayerUi sets the seek bar maximum and starts the once-a-second
                    // progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track status follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as it is between onStop and
                // the next refresh.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. While the service is stopped
                // and a real title is shown, the title is blanked instead; the no-track text
                // itself is left in place.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.quavanor.dangdutkoplo.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a missing one leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current list and
     * sync it to the service, NOT_LOADED falls back to expanding, and ERROR stops the animation
     * only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacePlaylist is worked out before playlist is reassigned, so isSamePlaylist compares
                // the service's list with the previous playlist. Moving this after the assignment
                // would compare it with the newly loaded list, and the service would be handed
                // lists it was never playing.
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and copied onto the new list, so the user's
                // saved repeat and shuffle modes carry over to the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist currentList = Audio496275_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may hand the service the new list on its own;
                    // replacePlaylist below does it again when the service had no list or had the
                    // previous one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back through the manager. The EXPANDED branch below
                    // does not save, because expandPlaylist already asked the manager to save
                    // after expanding.
                    savePlaylistService();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt by expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED branch, replacePlaylist is decided against the previous
                // playlist before playlist is reassigned.
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist currentList = Audio496275_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops whether or not the manager returned a list.
                stopRefreshAnimation();
            } else if ("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define; of the
                    // errors only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * the service is currently on selected in the new list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Called after playlist already refers to newList. If the service holds a different
        // instance of another playlist, the method returns and the service keeps its list. For the
        // same playlist, the current index comes from the service's list when its item at that
        // index matches the service's current item; otherwise the service's current item is
        // searched in newList by item and then by URI. For example, with the service's index at -1
        // and its current item at row 7 of newList, row 7 becomes current. An index of -1 fails
        // isValidIndex, so newList keeps its own.
        if (audioService != null && newList != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.ensureInitialized();
                if (!audioList.isSameInstance(playlist)) {
                    if (!audioList.isSamePlaylist(newList))
                        return;
                    int index = audioList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTracks(audioList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOfItem(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The service's state is recorded on the list; saveListState writes this state to
                // preferences.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

//#############################################
//# CLASS: CacheSyncTask
//#############################################

    /**
     * Synchronizes the cache state of the playlist's tracks with the cache service
     * and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set before execute. The background thread reads the owner's playlist and services
         * through it, so a service unbound meanwhile can be seen as null mid-run.
         */
        Audio496275 owner;

        /**
         * Returns true when any cache record was changed, and then onPostExecute redraws the rows.
         * With the audio service bound, stale PLAYING or STREAMING rows are also stopped and the
         * current track is marked; without it, only downloaded files are reconciled with the disk.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both preferences are read once per run. With caching disabled, every downloaded
                // file counts as missing below.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, the sameList checks below keep every
                    // row from being treated as the playing one.
                    AudioItem playingItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameAsPlayingItem = item.isSameAs(playingItem);
                            // A cache record is fetched only when isDownloaded reports one for the
                            // URI.
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // Marked as downloaded but the file is missing, the path is empty
                                // or caching is off: the downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean downloadExists = cacheEnabled && owner.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!downloadExists) {
                                        owner.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists = cacheEnabled && owner.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (downloadExists) {
                                        owner.cacheService.setFlagged(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that can be downloaded and
                                // are not live streams are queued again. Rows left as PLAYING or
                                // STREAMING that are not the service's current track are set to
                                // STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.queueDownload(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        !(sameList && isSameAsPlayingItem)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused; any other service state skips
                            // it through continue, so it does not count as changed.
                            if (sameList && isSameAsPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the download reconciliation runs; each
                    // continue skips records that already agree with the disk, so they do not
                    // count as changed.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean downloadExists = cacheEnabled && owner.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (downloadExists)
                                        continue;
                                    owner.cacheService.setFlagged(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists = cacheEnabled && owner.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (downloadExists)
                                        owner.cacheService.setFlagged(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // No redraw after cancellation, when nothing changed, or when the recycler is gone.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

//#############################################
//# ON CLICK
//#############################################

	@Override
	public void onClick(View v) {
        // Dispatches on the view id. Play hands the whole playlist to the service first; previous
        // and next go to the service only while it plays this list, and otherwise just move the
        // local selection.
        if (v == null)
            return;
        int vid = v.getId();
        if (vid == R.id.play) {
            // The service gets this playlist before the play action, and the index sent is the
            // list's current one, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (vid == R.id.prev) {
            // While the service plays this list it moves the track itself; otherwise only the
            // highlighted row moves and the rows are redrawn. With no list at all, a toast
            // explains.
            if (isPlayingPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; SHUFFLE also reshuffles through
            // setPlaylistMode.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (vid == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

//#############################################
//# PLAYLIST AND CACHE MANAGERS
//#############################################

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // A list built without the resource arrays, but with the same folder, modes and id, is
        // stored as the manager's current playlist. The intent then names the four resource arrays
        // and the playlist file, and asks the manager to save after expanding. The result arrives
        // as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio496275_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio496275/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio496275_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio496275_track_files);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio496275_track_titles);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio496275_track_descriptions);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio496275_track_types);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Updates the playlist view after the playlist is changed
     * and starts a pending auto-play track.
     */
    private void refreshPlaylistView() {
        // On the first call it creates the adapter with this activity as the track listener and
        // the context-menu builder; later calls only swap in the new list. The saved scroll
        // position is then restored and any queued auto-play is started.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Auto-play runs only when the service is stopped, or paused on a different list (&& binds
        // tighter than ||). For example, a service paused on this same list keeps its track; the
        // queued index is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentListIsPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean currentListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentListIsPlaying) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when a track in the playlist view is clicked.
     *
     * @param position The click position.
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays track selected from the playlist view.
     * @param position The track position to be played.
     */
    private void playTrackAt(int position) {
        // The local index moves even when the service is not bound. The adapter's item is checked
        // before the service is touched, so an out-of-range row changes nothing in the service.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(position);
        if (item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing the cached title view makes refreshPlayerUi rewrite the title for the new
        // track.
        trackTitleView = null;
        // When the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected then reconciles the playlist.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAge is
     * passed on unchanged, in milliseconds.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.LOAD", null, this,
                Audio496275_PlaylistManager.class);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list goes to the manager through its static current playlist, not through the intent, so
     * it must be set before startService.
     */
    private void savePlaylistService() {
        Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496275.PlaylistManager.action.SAVE", null, this,
                Audio496275_PlaylistManager.class);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio496275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

//#############################################
//# REPEAT AND PLAYLIST MODE
//#############################################

    private SharedPreferences getPrefs() {
        // Named by ACTIVITY_NAME, which makes it separate from the per-activity file that
        // getPreferences uses for the list position.
        return getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
    }
    /*
     * Store the repeat or shuffle mode to shared preferences,
     * so that when the activity is recreated it will retain the mode last selected,
     * even if the playlist has been expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Applies the mode to the service, to the local list and to the indicator, and then stores
        // it synchronously with commit. The options menu passes a null description, so no toast
        // appears for it.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(BUNDLE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }
    /**
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled too unless it
     * has this playlist's order. Turning shuffle off only changes the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if (audioList != null) {
            // Allow the service to pick up the shuffle mode immediately
            audioList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already has this list's order, it is not shuffled again,
                // so both stay in the same order; with no local list, the service's list is always
                // reshuffled.
                if (playlist != null ? !audioList.hasSameOrder(playlist) : true)
                    audioList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(BUNDLE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }
    /**
     * readSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks below are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * As with getRepeatMode, the stored value or SEQUENTIAL wins unless getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = readSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The stored name goes through valueOf, so a name that RepeatMode does not define
            // throws.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(BUNDLE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    private Playlist.ShuffleMode readSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(BUNDLE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

//#############################################
//# RESTORE AND SAVE LIST STATUS
//#############################################

    /**
     * Scrolls the list view to the index saved in activity local preferences.
     */
    private void restoreListPosition() {
        // Scrolls to the row index stored by saveListState, or to row 0 when none is stored.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int topItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topItemIndex);
        }
    }

    /**
     * Saves the top visible position of the list and the playlist state so they can be restored.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;
        // -1 means no row is fully visible, which is stored as row 0. The player state and the
        // current track are stored only when a playlist exists.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

//#############################################
//# OPTIONS MENU
//#############################################

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown in the toolbar only when shareMenuEnabled is set; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable lists. An animation requested before the
        // menu existed starts here, because startRefreshAnimation only set progressWhenReady at
        // the time.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Set the checked icon appropriately
                MenuItem shuffleOptionMenuItem = shuffleModeSubMenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOptionMenuItem != null)
                    shuffleOptionMenuItem.setChecked(true);
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // Set the checked icon appropriately
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeOptionMenuItem = repeatModeSubMenu.findItem(id);
                if (repeatModeOptionMenuItem != null) {
                    repeatModeOptionMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // The repeat entries act only when a playlist exists. The shuffle entries leave handled
        // false, so the superclass also receives them after the mode is applied.
        switch (item.getItemId()) {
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
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so the refreshed list can scroll back to the same
            // row.
            case R.id.refresh:
                // Save the current list position, then expand the playlist
                saveListState();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Uses the service's now-playing text and a public URI when a track is loaded,
            // otherwise the local current item; if both give nothing, the text names the app. For
            // example, the title "Song" with a public URI gives the listening-to text for "Song",
            // followed by a space and the URI.
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track)))
                        subject = this.getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildShareText(playlist.getCurrentItem());
                }
                if (subject.length() == 0)
                    subject = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

//#############################################
//# PLAYING STREAM STATUS
//#############################################

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist isSamePlaylist with this activity's. Most
        // controls act on the service only in that case.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

//#############################################
//# CONTEXT MENU OPTIONS
//#############################################

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu. Every entry's item id is the row position, so
        // onContextItemSelected can find the row again. The download entries depend on the row's
        // cache record: a downloaded row offers delete, a queued or downloading row offers cancel,
        // and any other row offers download-and-play and download.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isTelephonyAvailable())
            menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        // The download entries follow the row's cache record, so they wait for the bound cache
        // service.
        if (item != null && cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = cacheService.isDownloaded(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            if (cacheItem.downloaded) {
                menu.add(DELETE_DOWNLOAD_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CACHE_REMOVE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(PLAY_STREAM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CACHE_ADD_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        if (shareEnabled)
            menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Finds the row from the item id and the action from the group id; a group not handled here
     * goes to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // pendingItem is set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the query.
            case INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                    // When system settings can be written, the flow goes straight to the storage
                    // permission; otherwise the write-settings screen is requested first, and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_GROUP_ID, position);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, position);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_GROUP_ID, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_GROUP_ID, position);
                    }
                }
                break;
            case SHARE_GROUP_ID:
                if (shareEnabled) {
                    String subject;
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            subject = buildShareText(track);
                            if (subject.length() == 0)
                                subject = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null)
                        startActivity(share);
                }
                break;
            case PLAY_STREAM_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
	                    // Each PendingIntent gets a fresh request code from IdGenerator, so a new
	                    // one is not matched with an earlier one for another track. The play
	                    // intent carries the row, the playlist id, the manager prefix, the title
	                    // and a pending load intent, and the cache service fires it after the
	                    // download.
	                    int requestCode = IdGenerator.next();
	                    Playlist list = playlist;
	                    String playTitle = track.title;
		                Intent playIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null, this, AudioService.class);
		                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);
		                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
		                if (list != null)
			                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio496275_PlaylistManager.getPrefix());
	                    if (playTitle != null && !playTitle.isEmpty())
		                    playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TITLE", playTitle);
                        Intent loadIntent = Audio496275_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request, including the auto-play intent, is sent to the
                            // service as a DOWNLOAD action.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_ADD_GROUP_ID:
                if (playlist != null) {
                    AudioItem pitem = playlist.getItem(position);
                    if (pitem != null && pitem.isDownloadable() && !pitem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(pitem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", pitem.uri);
                            cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CACHE_REMOVE_GROUP_ID:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem pitem = playlist.getItem(position);
                    if (pitem != null) {
                        cacheService.cancelDownload(pitem.uri);
                    }
                }
                break;
            case PLAY_TRACK_GROUP_ID:
                playTrackAt(position);
                buildEventKey();
                getActivityTitleForAnalytics();
                break;
            case RESUME_TRACK_GROUP_ID:
                playTrackAt(position);
                buildEventKey();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_TRACK_GROUP_ID:
                // Pause and stop act only on the row that is the service's current track of this
                // same playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CLEAR_BOOKMARK_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    // For the current track the service seeks to 0 and the stored position is
                    // reset as well; for any other row only the stored position is reset, which
                    // requires the cache service. The rows are redrawn only when something was
                    // reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        restart = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        restart = true;
                    }
                    if (restart) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem pitem = playlist.getItem(position);
                    if (pitem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(pitem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", pitem.uri);
                            startService(cacheIntent);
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
     * requestCode is one of the group ids and becomes the permission request code. The group and
     * position are kept so the permission callback knows what to set. When the permission is
     * already granted, the sound is set at once and the pending request is cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // Before the M release WRITE_EXTERNAL_STORAGE is granted at install, so this goes straight
        // to setRingtone; from M on, the user may be asked at run time. The answer arrives in
        // onRequestPermissionsResult with the group id as its request code.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes asks for the permission using the stored group id as the
                                // request code; no, and any other button, clear the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio496275.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case RINGTONE_GROUP_ID:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP_ID:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP_ID:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Yes and no share one listener, which tells them apart through the which argument; a cancel
     * without either button goes to the separate cancel listener.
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
     * A grant sets the sound for pendingTrackIndex with the type that matches the request code.
     * The pending state is cleared afterwards for every request code, including codes passed on to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Yes opens the system screen for this app's write-settings access, and the return is handled
     * under REQUEST_WRITE_SETTINGS in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quavanor.dangdutkoplo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no run-time check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

//#############################################
//# TRACK INFO
//#############################################

    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // The info callbacks call this, possibly off the main thread, so the dialog work is posted
        // to uiHandler. The task and the pending item are cleared first, so onSaveInstanceState no
        // longer stores a finished query.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG_ID);
                    // For stream info the title gets the song title after a blank line. For
                    // example, a track "Radio" with the song "Tune" gives "Radio", a blank line,
                    // then "Tune". The status reads online for any non-zero status, followed by
                    // listener and bitrate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String divider = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + divider + divider + info.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast +=
                                divider +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        divider +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        divider +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        divider +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_AVAILABLE_DIALOG_ID);
                    differsFromLastUrl(trackItem.uri);
                }
            });
    }

    /**
     * False for a null URL or one equal to lastBadUrl, true otherwise.
     */
    private boolean differsFromLastUrl(String url) {
        return url == null || url.equals(lastBadUrl) ? false : true;
    }

	/**
	 * The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the query and removes the dialog, so the next
	 * showDialog builds and prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case TRACK_INFO_AVAILABLE_DIALOG_ID:
	            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							showingTrackInfo = false;
						}
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
	                    .create();
				break;
			case TRACK_INFO_DIALOG_ID:
	    		final ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_DIALOG_ID);
                    }
                }
            });
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Each info section (heading, divider line and text) is shown only when its text is non-empty
	 * and set to GONE otherwise. Preparing the progress dialog starts the query for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_AVAILABLE_DIALOG_ID:
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
	                        // The restored scroll offset is applied in a posted runnable, after
	                        // the description has been laid out, and only when there is a
	                        // description.
	                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                        if (scrollView != null) {
	                            scrollView.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    scrollView.scrollTo(0, trackInfoScrollY);
	                                }
	                            });
	                        }
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case TRACK_INFO_DIALOG_ID:
				final AudioItem trackItem = pendingItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
                        // A live track whose URL equals lastBadUrl skips the network query and
                        // shows its title with no stream status. A null URL takes this branch as
                        // well.
                        if (!differsFromLastUrl(trackItem.uri)) {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        } else {
                            this.pendingItem = trackItem;
                            final StreamInfoTask.MediaListener callback = new Audio496275MediaListener(this, trackItem);
                            StreamInfoTask trackInfoTask = new StreamInfoTask(callback);
                            this.infoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{trackItem.uri});
                        }
                    } else {
                        this.pendingItem = trackItem;
                        final TagCallback trackInfoListener = new Audio496275TagListener(this, trackItem);
						// A bundled asset is opened under the playlist's folder. For example,
						// folder "Audio496275/playlist_4" and URI "a.mp3" give
						// "Audio496275/playlist_4/a.mp3"; a null or empty folder uses the URI
						// alone.
						if (trackItem.isAsset()) {
							final AssetInfoTask trackInfoTask = new AssetInfoTask(trackInfoListener);
							infoTask = trackInfoTask;
							try {
								String filename = trackItem.uri;
								String folder = playlist != null ? playlist.folder : "Audio496275/playlist_4";
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								trackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (uiHandler != null)
									uiHandler.post(new Audio496275TrackInfoRunnable(this, trackItem));
							}
						} else {
                            RemoteInfoTask trackInfoTask = new RemoteInfoTask(trackInfoListener);
							infoTask = trackInfoTask;
							trackInfoTask.execute(new String[]{trackItem.uri});
						}
					}
				} else if (uiHandler != null)
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_DIALOG_ID);
						}
					});
                break;
			default:
				break;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the settings screen, the flow goes on to the storage permission step
            // only if writing is now allowed and a request is still pending; otherwise the pending
            // request is cleared.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

//#############################################
//# SET RINGTONE
//#############################################

    private boolean isTelephonyAvailable() {
        // There is no reason to set a ringtone on a device that doesn't handle phone calls.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as available; only PHONE_TYPE_NONE rules the ringtone
        // out.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks SetRingtoneService to set the track at the specified position
     * in the playlist as a ringtone, notification or alarm sound.
     * @param position where the item is located in the playlist.
     * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION,
     *             or TYPE_ALARM.
     */
    private void setRingtone(int position, int type) {
        // External storage is checked first, then the row, then whether it is a live stream, and
        // for ringtones the telephony support; only an item that passes every check is sent to
        // SetRingtoneService with its folder and sound type.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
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
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Determines if the external storage is mounted.
     * @return true if it is possible to read and write files on the external storage.
     */
    private static boolean isStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount also fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

//#############################################
//# SHARE URL
//#############################################

    private String buildShareText(AudioItem item) {
        // With a title, any artist, album and year are added in parentheses, separated by commas.
        // For example, title "T", artist "A", album "B" gives "T (A, B)". A public URI is appended
        // after a space. Without a title, the URI alone is used. A non-empty result is wrapped in
        // the listening-to string; an empty one stays empty, so callers can fall back to the app
        // name.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasPublicUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

//#############################################
//# PLAYER CONTROLS
//#############################################

    private void startRefreshAnimation() {
        // When the menu item exists, its action view becomes the progress layout. Before the menu
        // exists, only progressWhenReady is set, and onCreateOptionsMenu starts the animation
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Clears the action view when the item exists, and always drops the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar, the times, the title and the play buttons from the audio service.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, which is what revives it after onStop
        // cleared it. Without a seek bar nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Only when the service plays this list is the bar enabled and filled from the service; in
        // every other case everything is reset to the no-track state below.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten when the view is not cached yet, no title was set, or it
                // shows the no-track text, so a text from a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on every refresh; a user drag seeks the service only while
            // it still plays this list, but the time label always follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pause is shown only while playing this list; otherwise play is shown. The two buttons are
     * never visible together.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        // SHUFFLE keeps the current drawable with the primary tint; every other mode uses the
        // shuffle icon with the accent tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;
        // ONE_TRACK uses the repeat-one icon. The active modes get the primary tint, and OFF or
        // any other mode gets the accent tint.
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Empty or null text shows nothing; otherwise the single cached toast gets the new
            // text and is shown.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so onSaveInstanceState keeps
        // the title and the Stopped and refresh checks compare against it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void stopTitleBlink() {
        // Acts only once setCurrentTime has cached the time view; it then stops the blinker and
        // leaves the time visible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
