/*
 * Shows an audio playlist as a scrolling list with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService, and each track's download state through a
 * bound AudioCacheService. onStart binds both services and registers local receivers for player
 * state, ringtone results and playlist-manager results; onStop unbinds and unregisters them again.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio496264_PlaylistManager, whose broadcasts replace the playlist field and pass it
 * on to the service. Once both service connections exist, CacheSyncTask checks every track's cache
 * record against storage and playback, and long-press menu entries lead to ringtone setting, track
 * info, sharing and downloads.
 */
package com.quavanor.dangdutkoplo;

import android.annotation.SuppressLint;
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
 * Row taps and long presses come back here: setupAdapter passes this activity to the adapter three
 * times, so row clicks reach onTrackSelected and long presses reach buildContextMenu, while the
 * control bar buttons reach onClick.
 */
@SuppressLint("CommitPrefEdits") public class Audio496264 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    //  ---------------- Non-Public Member Variables

    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last non-white swatch from onToolbarSwatchReady. It stays 0 until one arrives and
     * is only used to paint the controls background.
     */
    private int toolbarColor;

    /**
     * Holds the text last passed to setTrackTitle, even while the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether a title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop has unbound; call sites check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with serviceBound, this gates startCacheSync, so the sync task runs only once both
     * connections have arrived.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver; /* Receivers */
    private LocalBroadcastManager localBroadcastManager; /* Managers */

    /**
     * Cancelled and dropped in onStop. startCacheSync makes a new one on each call, because an
     * AsyncTask instance can execute only once.
     */
    private CacheSyncTask cacheSyncTask; /* Tasks */
    /**
     * Content view of dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is saved on recreation and reapplied in
     * onPrepareDialog by a posted scroll, which runs once the layout is done.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the info dialog's section texts. onTrackInfoReady fills them, and they are
     * saved and restored with the instance state so the dialog can be filled again after
     * recreation; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows. It is parcelled on save, and onCreate
     * uses its presence to load the playlist without an age limit.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when the result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * The url for which isNewNowPlaying returns false, so its info is shown empty without a
     * network lookup. It is saved and restored under its own key.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that Audio496264_PlaylistManager must load
     * or expand, rather than one built in place. It picks the path in onCreate, enables the save
     * in onStop and the reload in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service are present. It is cleared
     * wherever auto play is resolved, so it fires at most once.
     */
    private boolean playlistNeedsAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry found in onCreateOptionsMenu. It is null before the menu is built or when the
     * menu has no refresh entry, and then showRefreshAction only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Deferred spinner request. It is set when a spinner is asked for before the menu exists, and
     * onCreateOptionsMenu starts the spinner and clears the flag when it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh entry. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi cacheApi;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appNameRes = -1;

    /**
     * These two fields hold the menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * position across the rationale dialog, the system request and the settings screen. -1 means
     * nothing is pending. The group number doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and the time views, and for shuffle or
     * repeat when they are on. It keeps this starting value until applyToolbarColors assigns one.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when they are off, derived from primaryColor through the toolbar
     * theme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStart checks both so a bind already in flight is not repeated, and
     * onStop unbinds whenever bindRequested is set.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the long-press menu. Each one is checked when the menu is built and
     * again when its entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Toggled on each blink tick, this flag decides whether the next tick shows or hides the
     * current-time view.
     */
    private boolean blinkOn;

    /**
     * Created during construction on the main thread, so the runnables posted to it run there.
     * This lets onTrackInfoReady and onPrepareDialog change dialogs from callbacks.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and setupAdapter first sees both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    //  ---------------- Service Connections

    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference. If that reference yields null, the
            // null checks below skip the playlist hand-off and auto play.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar and title show whatever the service is
            // already doing before the playlists are reconciled.
            updatePlaybackUi();

            // A service that is paused on this same playlist starts the blinking time display that
            // marks a pause.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }

            }

            if (playlist != null && audioService != null) {
                Playlist playlistInService = audioService.getPlaylist();

                // A service with no tracks adopts this screen's playlist. Its retry count is reset
                // and auto resume turned off, so the hand-off does not start playback on its own.
                if (playlistInService == null || playlistInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {

                    // If the service already holds the same playlist, the service's instance wins.
                    // The field and the adapter switch to it, so the current index and state shown
                    // match what is playing. A different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(playlistInService)) {
                        playlist = playlistInService;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlistInService);
                        }

                    }

                }

                // Auto play waits for this callback when the service was not yet bound during
                // onCreate. The index from the intent takes priority over starting at 0, and both
                // flags are cleared so this runs once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistNeedsAutoPlay = false;
                } else if (playlistNeedsAutoPlay) {
                    playTrackAt(0);
                    playlistNeedsAutoPlay = false;
                }

            }

            // The indicators are repainted now that a service is present. getShuffleMode and
            // getRepeatMode read the saved preference first, so the stored choice is what they
            // show.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
            // Either connection may arrive first, so both callbacks try startCacheSync, and only
            // the one that finds both flags set starts the task.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio496264_cache.dat");
            // The sync starts from here when the player connection came first.
            startCacheSync();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheApi is dropped together with the bound flag.
            cacheApi = null;
        }

    };

    /**
     * Reconciles the rows with the cache once both services are bound.
     */
    private void startCacheSync() {

        // Each call builds a new task with a reference to this activity. The task reads the
        // activity's playlist and service fields from its worker thread.
        if (serviceBound && cacheServiceBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

    }

    /**
     * Run by BlinkTimer on each tick, this alternates the current-time view between visible and
     * invisible. resetBlink stops the timer and forces the view visible, so Playing, Preparing and
     * Stopped leave the time showing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }

        }

    });

    /**
     * Polls the service position once a second while it plays. Each run reschedules itself on the
     * seek bar only when isPlaying is still true, so a pause or stop ends the chain after at most
     * one more tick.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position; setProgress clamps it to the bar's
                // minimum, and the text resets to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The seek bar is used as the poster, so the chain stops once onStop clears the
                // field and the next run finds it null.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            }

        }

    };

    //  ---------------- Accessors

    @Override
    protected boolean isParentReachable() {
        return Audio496264.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496264_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio496264_activity_title);

        // The control bar is a ViewStub. Inflating it with NO_ID lets the inflated layout keep its
        // own id, so the findViewById calls below and in applyToolbarColors reach the buttons
        // inside it.
        ViewStub layout = (ViewStub) findViewById(R.id.music_controls);

        if (layout != null) {
            layout.setLayoutResource(R.layout.music_controls);
            layout.setInflatedId(View.NO_ID);

            if (layout.inflate() == null) {
                layout.setVisibility(View.GONE);
            }

        }

        // Play and pause are kept in fields because setPlayPauseVisibility toggles them on every
        // state change; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no name resource was set, so the app's label is used.
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // Becomes true when an info fetch was under way before recreation, so the playlist load
        // below ignores the saved copy's age.
        boolean trackInfoPending = false;

        // Reads back everything onSaveInstanceState wrote, under the same keys; renaming a key on
        // one side breaks the restore.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The saved title is put back at once, before any player broadcast can replace it.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so recreating the screen after rotation
        // does not replay auto play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistNeedsAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent because its
        // broadcast will deliver the playlist. On a fresh start the expandable flag is still
        // computed, so the onStop save and the refresh entry work, and a running expansion shows
        // its spinner again.
        if (Audio496264_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(
                                this,
                                R.array.Audio496264_track_types,
                                R.array.Audio496264_track_files);
            }

            if (Audio496264_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {
            // Otherwise a path is chosen: a non-expandable playlist is built at once from the
            // resource arrays, and an expandable one is requested from the manager.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio496264_track_types,
                    R.array.Audio496264_track_files);

            if (!playlistExpandable) {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // folder is the asset subfolder that onPrepareDialog puts in front of asset uris
                // and that setRingtoneFor passes to SetRingtoneService.
                builder.folder = "Audio496264/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio496264_track_files,
                        R.array.Audio496264_track_titles,
                        R.array.Audio496264_track_descriptions,
                        R.array.Audio496264_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, which the download-and-play intent
                // carries as PLAYLIST_ID.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                setupAdapter();

            } else {
                // The argument is the maximum age of the saved copy: 86400000 ms is 24 hours, and
                // 0 is used while track info is showing or being fetched.
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
            }

        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White is a sentinel here that makes applyToolbarColors take the color from the toolbar
        // theme.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when the argument is white,
     * and derives secondaryColor from it through the same theme. It then tints each control that
     * exists. If white is passed and no toolbar theme is set, primaryColor keeps its previous
     * value. Missing views are skipped, so this works whether or not the control bar inflated.
     */
    private void applyToolbarColors(int color) {

        if (color == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeRes),
                    primaryColor);
        }

        ImageView vw = (ImageView) findViewById(R.id.play);

        if (vw != null) {
            vw.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        vw = (ImageView) findViewById(R.id.pause);

        if (vw != null) {
            vw.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tw = (TextView) findViewById(R.id.track_title);

        if (tw != null) {
            tw.setTextColor(primaryColor);
        }

        tw = (TextView) findViewById(R.id.time_current);

        if (tw != null) {
            tw.setTextColor(primaryColor);
        }

        vw = (ImageView) findViewById(R.id.prev);

        if (vw != null) {
            vw.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        vw = (ImageView) findViewById(R.id.next);

        if (vw != null) {
            vw.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        vw = (ImageView) findViewById(R.id.indicator_shuffle);

        if (vw != null) {
            vw.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        vw = (ImageView) findViewById(R.id.indicator_repeat);

        if (vw != null) {
            vw.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tw = (TextView) findViewById(R.id.time_total);

        if (tw != null) {
            tw.setTextColor(primaryColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {

        // A white swatch is the same sentinel, so in that case the controls background is left
        // unchanged.
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The foreground color goes through the same white check, so a white foreground also falls
        // back to the theme color.
        applyToolbarColors(foregroundColor);
    }

    /**
     * Returns "audio_event"; the suppression covers lowercasing a fixed string without a locale.
     */
    private static String getEventName() {
        @SuppressLint("DefaultLocale") String prefix = "Audio".toLowerCase();
        return prefix + "_event";
    }

    //  ---------------- Methods

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound only when no bind is connected or in flight; playTrackAt may already
        // have requested one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.quavanor.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start without a guard, and onStop unbinds it on
        // every stop to match.
        bindService(new Intent("com.quavanor.dangdutkoplo.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // each start registers one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");

            filter.addAction("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // Refreshes the controls from whatever service reference is held. After a restart this is
        // the one kept from the last connection, until the new connection replaces it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to this screen, an expandable playlist follows the manager's stored status.
        // EXPANDED requests a fresh expansion, SAVED reloads the saved file if it is under a day
        // old, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio496264_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {

                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }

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

        // The scroll position and a playback snapshot are stored on every pause, so
        // restoreListPosition can scroll back to the same row.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving, except while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio496264_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields from its worker thread; cancelling here stops its
        // loop at the next per-track check and keeps onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound only when a bind was requested, which matches the guarded binds in
        // onStart and playTrackAt.
        if (bindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart always binds, so the binding is released even before it has connected.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the title view makes the next setTrackTitle look it up again. Dropping the seek
        // bar makes progress polls and position broadcasts skip it until updatePlaybackUi finds it
        // again. Any refresh spinner is also removed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // An info lookup in progress is cancelled before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // This is the only place audioService is cleared.
        audioService = null;
        // A paused track's blink would otherwise tick on, holding this screen.
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Each value restored in onCreate is written here under the same key.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // not written at all, and onCreate then reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the manager service to expand the resource playlist. A playlist built only from
        // this screen's folder, modes and id goes into the manager's static slot first, and the
        // resource array ids, the file name and the save-after flag travel in the intent.
        Intent intent = new Intent(
                "com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio496264_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio496264.this);
        builder.folder = "Audio496264/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio496264_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio496264_track_files);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio496264_track_titles);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio496264_track_descriptions);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio496264_track_types);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496264_playlist.json");
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING, hides it.
        startService(intent);
        showRefreshAction();
    }

    private void setupAdapter() {

        // The list view is created in onCreate, so a null here means the layout lacks it.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio496264));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        restoreListPosition();

        // Auto play needs both a playlist and a bound service; if either is missing, the pending
        // index or flag waits for onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only happens when the service is stopped, or when it is paused on a
                // different playlist. A paused session of this same playlist is left paused.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is cleared even when auto play was skipped, so a later playlist load
                // cannot start it.
                autoPlayTrackIndex = -1;
            } else {

                // Without a pending request nothing more is done, and playlistNeedsAutoPlay keeps
                // its value.
                if (!playlistNeedsAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            playlistNeedsAutoPlay = false;
        }

    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int position) {

        // The local current index moves even when playback cannot start below, so the row is
        // already marked.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        // No item at that position or no service means nothing is sent.
        if (item == null || audioService == null) {
            return;
        }

        // The whole playlist goes to the service with retries reset and auto resume off, then a
        // play intent carries the chosen index. startService keeps the service running beyond the
        // binding.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                Audio496264.this,
                audioService.getClass());

        intent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);

        startService(intent);
        // Dropping the cached title view makes updatePlaybackUi rewrite the title from the
        // service's now-playing text.
        trackTitleView = null;

        // This branch is reached only while a service reference is still held but the binding is
        // down, for example after onStop. The play intent is reused to bind, so the connection
        // callback refreshes the UI.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }

    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat choices live in this named preferences file, apart from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.quavanor.dangdutkoplo.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Applies the mode to the service and the local playlist when they exist, repaints the
        // button, and stores the mode name under REPEAT_MODE with a synchronous commit.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }

        }

        // Menu choices pass a null message and stay silent; button taps pass text that is shown as
        // a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Shuffling happens on the local playlist first. Returning to SEQUENTIAL only changes the
        // mode, and neither list is reordered.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        // The service's list is shuffled only when its order differs from the local list after
        // that shuffle, so two lists that already match are not shuffled a second time.
        Playlist playlistInService = audioService != null ? audioService.getPlaylist() : null;

        if (playlistInService != null) {
            playlistInService.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !playlistInService.hasSameOrder(playlist))) {
                playlistInService.shuffle();
            }

        }

        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }

        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private Playlist.RepeatMode getRepeatMode() {
        // Resolution order is the saved preference, then the local playlist, then the service,
        // then OFF. loadRepeatMode returns the stored name, or OFF when the key is absent,
        // whenever preferences exist, so the later steps apply only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {

                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {

                    if (repeatMode == null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }

                }

            }

        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same resolution order as getRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {

                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {

                    if (shuffleMode == null) {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }

                }

            }

        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        // valueOf throws IllegalArgumentException when the stored name is not a constant of the
        // enum; the OFF default applies only when the key is absent.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.
                getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.
                getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Scrolls to the first fully visible row that saveListState recorded, or to row 0 when
        // nothing was recorded.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }

        }

    }

    private void saveListState() {

        if (layoutManager != null) {
            // NO_POSITION, for example when the list is empty, is stored as 0. With a playlist,
            // its player state name and current index are stored too, all in this activity's own
            // preferences.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays in the menu only when shareInMenu is set, and then it is pinned to the bar
        // with its icon.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for playlists that need it; a spinner that was asked for before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes, so the choice groups show the
        // saved selection each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }

            }

        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                // OFF keeps this default id.
                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {

                    case OFF: {
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result is true when the item was handled here, and anything else falls through to the
        // base activity. The shuffle entries leave it false, so after changing the mode they also
        // reach super.
        boolean result = false;

        switch (item.getItemId()) {

            // The repeat entries act only when a playlist exists, and are otherwise passed to
            // super.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }

            case R.id.stop: {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio496264.this,
                            audioService.getClass()));
                }

                result = true;
                break;
            }

            // The scroll position is stored first, so the list returns to it when the expanded
            // playlist arrives and setupAdapter calls restoreListPosition.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.share: {
                // With a loaded track, the text comes from the service: listening_to around its
                // now-playing text, then a space and the public uri. For example, now-playing
                // "Song" and uri U give listening_to("Song") + " U". A now-playing text equal to
                // no_track is left out.
                String nowPlayingText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String playerText = audioService.getNowPlayingText();

                    if (playerText != null &&
                            playerText.length() > 0 &&
                            !playerText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasPublicUri()) {

                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }

                } else {

                    // Without a loaded track, the local playlist's current item is formatted by
                    // buildShareText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildShareText(currentItem);
                    }

                }

                // Falls back to a generic text naming the app.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameRes));
                }

                // The plain-text send intent opens the system's app chooser or the default target.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            }

            // Only shows a notice; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(Audio496264.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            default: {
                break;
            }

        }

        if (result) {
            return result;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this screen's playlist, whatever its playback state.
        // Controls and player broadcasts are ignored for any other playlist.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {

        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected reads back. The groups added here are 6 info, 1 ringtone, 2
        // notification, 3 alarm, 19 delete, 13 cancel, 11 download and play, 12 download, and 4
        // share.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        // An invalid index has already returned, but getItem may still yield null; then the menu
        // gets a generic title and no info entry.
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered when the device reports a phone type or has no telephony service at
        // all.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // The download entries follow the row's cache record, so they wait for the bound cache
        // service.
        if (item != null && audioCacheService != null && item.isDownloadable() &&
                !item.type.isLiveStream()) {
            // The download entries follow the cache record: downloaded offers delete, queued or
            // downloading offers cancel, and anything else offers both download entries. An uri
            // the cache does not know counts as an empty record.
            CacheItem cacheItem = audioCacheService.isDownloaded(item.uri) ?
                    audioCacheService.getCacheItem(item.uri) : CacheItem.empty();

            if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                    cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }

        }

        // Share is added last, so it appears after the download entries.
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that buildContextMenu put in.
        int itemId = item.getItemId();

        // -1 is not a row, so the item goes straight to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Ringtone, notification and alarm first need the system write-settings grant. With
            // it, the storage-permission step follows; without it, the user is sent to the
            // settings screen, and onActivityResult picks the chain up again.
            case 1: {

                if (ringtoneAllowed) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        break;
                    }

                    requestWriteSettingsPermission(1, itemId);
                }

                break;
            }

            case 2: {

                if (notificationAllowed) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        break;
                    }

                    requestWriteSettingsPermission(2, itemId);
                }

                break;
            }

            case 3: {

                if (alarmAllowed) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        break;
                    }

                    requestWriteSettingsPermission(3, itemId);
                }

                break;
            }

            // Share builds the text for this row with buildShareText and falls back to a generic
            // text naming the app.
            case 4: {

                if (shareAllowed) {
                    Intent intent = null;


                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio496264.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(Audio496264.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                }

                break;
            }

            // pendingItem is set before showDialog, so onPrepareDialog finds the item and starts
            // the lookup.
            case 6: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }

                }

                break;
            }

            // Download and play: the row must exist and be a downloadable, non-live item.
            case 11: {

                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem == null) {
                    break;
                }

                if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets its own request code from IdGenerator. With flags 0, an
                // earlier PendingIntent with the same code and intent shape would be returned with
                // its old extras.
                int playRequestCode = IdGenerator.next();
                Playlist itemPlaylist = playlist;
                String itemTitle = selectedItem.title;
                Intent playIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null,
                        Audio496264.this, AudioService.class);

                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);

                if (itemPlaylist != null) {
                    playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_ID", itemPlaylist.id);
                }

                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio496264_PlaylistManager.getActionPrefix());

                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TITLE", itemTitle);
                }

                // A PendingIntent for the manager's load intent, naming the saved playlist file,
                // rides inside the play intent next to the index, the playlist id, the manager
                // prefix and the title.
                Intent loadIntent = Audio496264_PlaylistManager.createLoadIntent(
                        this,
                        "Audio496264_playlist.json");

                playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                PendingIntent playPendingIntent = PendingIntent.getService(
                        this,
                        playRequestCode,
                        playIntent,
                        0);

                // Without a play PendingIntent nothing is downloaded and a toast explains why.
                if (playPendingIntent == null) {
                    Toast.makeText(Audio496264.this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // With the cache service bound the call goes to it directly; otherwise the same
                // request travels by intent, and startService creates the service if it is not
                // running.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(selectedItem.uri, false, true,
                            playPendingIntent);
                } else {
                    Intent cacheDownloadIntent = new Intent(
                            "com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    cacheDownloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI",
                            selectedItem.uri);
                    cacheDownloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", true);
                    cacheDownloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT",
                            playPendingIntent);

                    startService(cacheDownloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 12: {

                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem == null) {
                    break;
                }

                if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.queueDownload(selectedItem.uri);
                } else {
                    Intent cacheDownloadIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    cacheDownloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI",
                            selectedItem.uri);
                    cacheDownloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);

                    startService(cacheDownloadIntent);
                }

                break;
            }

            // Cancelling needs the bound cache service and has no intent fallback.
            case 13: {

                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(selectedItem.uri);
                break;
            }

            // Groups 14 and 15 are not added by buildContextMenu here; both start the row like a
            // tap.
            case 14: {
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Groups 16 and 17 pause or stop only when the row is the service's current track on
            // this playlist; any other row changes nothing.
            case 16: {

                if (audioService == null || playlist == null) {
                    break;
                }

                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(itemId);

                if (playingTrack) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio496264.this,
                                    audioService.getClass()));
                }

                break;
            }

            case 17: {

                if (audioService == null || playlist == null) {
                    break;
                }

                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(itemId);

                if (playingTrack) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio496264.this,
                                    audioService.getClass()));
                }

                break;
            }

            // Start over: the playing track seeks to 0 and its saved position is zeroed. Any other
            // row only has its saved position zeroed, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18: {
                boolean updated = false;

                if (audioService == null || playlist == null) {
                    break;
                }

                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(itemId);

                if (playingTrack) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    updated = true;

                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                    }

                } else {

                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

                break;
            }

            // Delete download: the call goes to the cache service directly, or by a DELETE intent
            // when it is not bound.
            case 19: {

                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(selectedItem.uri);
                } else {
                    Intent cacheDeleteIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    cacheDeleteIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", selectedItem.uri);
                    startService(cacheDeleteIntent);
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestRingtonePermission(int code, int position) {
        // The request is stored first, so every later step (rationale dialog, system prompt,
        // result) can find the row.
        pendingPermissionRequest = code;
        pendingPermissionPosition = position;

        // Without storage-write permission, a rationale dialog is shown when the system says one
        // is due, and otherwise the permission is requested at once with the group as the request
        // code.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio496264.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing clears the pending request, so a
                                        // stale row is not used later.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    }

                                }

                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        code);
            }

        } else {

            // With permission already granted, the sound is set at once; for example group 2 sets
            // TYPE_NOTIFICATION for the row.
            switch (code) {

                case 1: {
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }

            }

            // Cleared here because no permission result will arrive to clear it.
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }

    }

    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onAction,
                                         DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by its which argument; back or a
        // touch outside goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale).setPositiveButton(android.R.string.yes, onAction).setNegativeButton(android.R.string.no, onAction).setOnCancelListener(onCancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Codes 1 to 3 match the groups passed as request codes, and set the ringtone,
        // notification or alarm sound for the stored row when granted.
        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;

        }

        // The pending fields are cleared for every code afterwards, including codes handed to
        // super.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void requestWriteSettingsPermission(int code, int position) {
        // Stores the request before the dialog, because onActivityResult needs the group and row
        // after the settings screen returns.
        pendingPermissionRequest = code;
        pendingPermissionPosition = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                // On yes, opens the system write-settings screen for this package
                                // with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.quavanor.dangdutkoplo"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }

                        }

                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }

                });
    }

    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        // Write-settings became a special grant in API 23; earlier versions have no such check, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        // Called when an info lookup finishes. The dialog work is posted to the main-thread
        // handler, so the caller may run on any thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The posted work closes the progress dialog, fills the info fields and shows dialog
            // 2.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // Live-stream info fills the title and the stream section; empty or missing
                    // info shows only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String crlf = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // For example, title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle = item.title + crlf +
                                    crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 shows as offline, and any other value as online.
                        // Each statistic is placed on its own line.
                        trackInfoShoutcast = "" +
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                crlf +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                crlf +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                crlf +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, which hides those sections; the
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewNowPlaying(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null url, and for a url equal to lastBadUrl. Such items get empty info
     * instead of a fresh fetch.
     */
    private boolean isNewNowPlaying(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs: 2 is the track info view and 3 is the indeterminate progress
        // shown during a lookup. Contents are filled in onPrepareDialog, which runs on each
        // showDialog.
        Dialog dialog = null;

        switch (id) {

            // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag that onPrepareDialog and
                                // onSaveInstanceState check.
                                Audio496264.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio496264.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the lookup. removeDialog discards
                        // the dialog, so the next showDialog(3) builds it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }

                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the stored fields, or starts the lookup behind dialog 3.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {

                // The view is filled only while info is meant to show and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView tw = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tw != null) {

                    // A missing title shows the track_has_no_title text. Each later section shows
                    // only when its text is non-empty, with heading, divider and text toggled
                    // together.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tw.setText(trackInfoTitle);
                    } else {
                        tw.setText(getString(R.string.track_has_no_title));
                    }

                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }

                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }

                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }

                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. trackInfoScrollY is 0 after a fresh lookup and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }

                    }

                } else {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }

                }

                break;
            }

            case 3: {
                // Starts the lookup for pendingItem, choosing a stream query for live streams, an
                // asset read for assets and a remote read otherwise.
                final AudioItem item = pendingItem;

                // With no item, the dialog is removed by a posted runnable, after the current show
                // call has finished.
                if (item == null) {

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }

                        });
                    }
                } else if (item.type.isLiveStream()) {

                    // A url that equals lastBadUrl skips the network lookup and shows the track
                    // with empty stream info.
                    if (!isNewNowPlaying(item.uri)) {
                        onTrackInfoReady(item, ShoutcastInfo.empty());
                        break;
                    }

                    pendingItem = item;
                    // Live streams are queried by url; the listener receives this activity and the
                    // item.
                    StreamInfoTask.MediaListener callback = new Audio496264MediaListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    pendingItem = item;

                    TagCallback callback = new Audio496264TagListener(this, item);
                    // Assets are opened as a file descriptor under the playlist folder. For
                    // example, folder "Audio496264/playlist_1" and uri "a.mp3" give
                    // "Audio496264/playlist_1/a.mp3". An empty folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String filename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Audio496264/playlist_1";

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio496264ErrorRunnable(this));
                            }

                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }

                }

                break;
            }

            default: {
                break;
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the write-settings screen, which returns no grant result, so the grant is
        // checked again.
        switch (requestCode) {

            case 50: {

                if (canWriteSettings()) {

                    // With the grant and a stored request, the chain continues at the
                    // storage-permission step; without the grant, the request is dropped.
                    if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                    }

                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                }

                break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing telephony service counts as having a phone; only a device that reports
        // PHONE_TYPE_NONE counts as phoneless.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFor(int position, int ringtoneType) {

        // Checks in turn that external storage is mounted, a playlist exists, the row is valid,
        // the item is not a live stream and, for ringtones, the device has a phone. Each failure
        // shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio496264.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio496264.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();

            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item == null) {
            Toast.makeText(Audio496264.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    Audio496264.this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        // Notification and alarm sounds are allowed on phoneless devices; only the ringtone type
        // is refused.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    Audio496264.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the sound type; its result
        // comes back to SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);

    }

    private String getTypeLabel(int type) {

        // Only the three RingtoneManager types used in this class are accepted, and any other
        // value throws.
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

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)", then a space
     * and the url. With no title, only the url is used. The result is wrapped in the
     * listening_to string, or "" when there is nothing to wrap.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " inside one pair of parentheses, skipping empty ones.
                // For example, no artist, album "Live" and year "Y" give "Song (Live, Y)".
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

                    } else {

                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }

                        } else {

                            if (hasYear) {
                                title += year;
                            }

                        }

                    }

                    title += ")";
                }

                if (item.hasPublicUri()) {

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                shareText = title;
            } else {
                // Without a title, the uri is used even when it is not public.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }

            }

        }

        // An item with neither title nor uri yields "", which callers replace with a generic text.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @Override
    public void onClick(View v) {

        // Routes the control bar buttons by view id.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service and starts the current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio496264.this,
                        audioService.getClass());

                intent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio496264.this,
                                audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio496264.this,
                                audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // move the local current index and redraw the rows without playing anything.
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                Audio496264.this,
                                audioService.getClass()));
            } else {

                if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio496264.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                Audio496264.this,
                                audioService.getClass()));
            } else {

                if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio496264.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }

        } else if (id == R.id.indicator_shuffle) {

            // The shuffle button toggles between the two modes and shows a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {

                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }

    }

    private void showRefreshAction() {

        // Puts an indeterminate spinner on the refresh entry. If the menu is not built yet,
        // startProgressWhenReady is set so that onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    private void hideRefreshAction() {

        // The deferred request is cleared too, so a later menu build does not start a spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // With no service, or a service on another playlist, everything resets to an idle look and
        // the rows are redrawn.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());

            // The title comes from the service only when no title view is cached or the shown text
            // is empty or no_track, so an error text from a broadcast stays.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the one-second polling chain in progressUpdater.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. A drag seeks the service only for this playlist,
        // while the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser && audioService != null) {

                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormat.format(progress));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        setPlayPauseVisibility(audioService.isPlaying());
    }

    private void loadPlaylist(long maxAgeInMilliseconds) {

        // Asks the manager to load the saved JSON playlist, with maxAgeInMilliseconds bounding how
        // old the saved copy may be. The answer arrives in PlaylistManagerReceiver, where
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent(
                "com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.LOAD",
                null,
                this,
                Audio496264_PlaylistManager.class);

        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496264_playlist.json");
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {

        Intent intent = new Intent(
                "com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.action.SAVE",
                null,
                this,
                Audio496264_PlaylistManager.class);

        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496264_playlist.json");
        // The playlist travels through the manager's static slot rather than the intent; only the
        // file name goes in the extras.
        Audio496264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
        // When both buttons exist, exactly one of them is visible: pause only while this screen's
        // playlist is playing. Missing buttons are looked up when needed.
        boolean playingPlaylist = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // Off uses the secondary tint and on uses the primary tint. The icon is set only for off
        // and the default case, so SHUFFLE keeps the drawable the button already has.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {

            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }

    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the single-track icon. OFF and ALL_TRACKS share the plain icon and
        // differ only by tint: secondary for off, primary for all.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {

            switch (repeatMode) {

                case OFF: {
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }

        }

    }

    private void showToast(String msg) {

        if (msg == null || msg.length() <= 0) {
            return;
        }

        // One Toast is reused, so quick mode changes replace the message instead of queuing
        // several.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }

    }

    private void setTotalTimeText(String s) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }

    }

    private void setCurrentTimeText(String s) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }

    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }

    }

    private void resetBlink() {

        // If the time view has not been looked up yet, the timer is left as it is.
        if (blinkHelper == null || currentTimeView == null) {
            return;
        }

        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    // True when the cache service knows the file and it exists on storage.
    boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        // Nothing is done without a service or a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist playlistInService = audioService.getPlaylist();

        if (playlistInService != null) {
            Playlist.ensureInitialized();

            // When the service holds this screen's current instance, nothing is remapped. For
            // another instance of the same playlist, the service's index is kept if it still
            // points at the item being played; otherwise the playing item is looked up in the new
            // list, first by item and then by uri.
            if (!playlistInService.isSameInstance(playlist)) {

                if (!playlistInService.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = playlistInService.getCurrentIndex();

                if (index == -1 || !AudioItem.areSameTracks(playlistInService.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOfItem(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }

                    } else {
                        index = -1;
                    }

                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }

            }

            // The new list takes the service's playback state, so its rows show the same state.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no playlist, held this screen's instance, or held the same
        // playlist; a different playlist has already returned.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass over the playlist that checks each track's cache record against storage and
     * playback. It reads the activity's fields from the worker thread and returns a Boolean
     * telling whether any record changed, in which case the list is redrawn on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496264 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task does not touch the views.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service, nothing is checked and false is returned.
            Playlist playlist = activity.playlist;
            boolean update = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheOn = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                // With the player bound, the row that matches the service's current item also gets
                // a playing, streaming or paused status; without it, only the file checks run.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.
                            isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, an empty item is compared, so no row counts as
                    // the playing track.
                    AudioItem item = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackIndex = 0;
                    int numTracks = activity.playlist.size();

                    while (trackIndex < numTracks) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean playingTrack = audioItem.isSameAs(item);

                            if (activity.audioCacheService.isDownloaded(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.
                                        getCacheItem(audioUrl);

                                // A record flagged as downloaded whose file is gone, or with
                                // caching off, is unflagged. A record in DOWNLOADED state that is
                                // not flagged gets flagged when its file exists, and is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = cacheOn &&
                                            activity.isCacheFileAvailable(cacheItem.filePath);

                                    if (!fileAvailable) {
                                        activity.audioCacheService.setFlagged(audioUrl,
                                                false);
                                        update = true;
                                    }

                                } else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = cacheOn &&
                                                activity.isCacheFileAvailable(cacheItem.filePath);

                                        if (fileAvailable) {
                                            activity.audioCacheService
                                                    .setFlagged(audioUrl, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setStatus(audioUrl,
                                                            CacheItem.CacheState.NONE);
                                        }

                                        update = true;
                                    }

                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued entries are queued again. A track
                                // still marked playing or streaming that is not the service's
                                // current track is set to STOPPED.
                                if (autoCache &&
                                        cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.
                                                queueDownload(audioItem.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !playingTrack)) {
                                    activity.audioCacheService.setStatus(audioUrl,
                                            CacheItem.CacheState.STOPPED);
                                    update = true;
                                }

                            }

                            // The current track gets STREAMING or PLAYING while it plays and
                            // PAUSED while it is paused.
                            if (playingPlaylist && playingTrack) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    ++trackIndex;
                                    continue;
                                }

                                update = true;
                            }

                        }

                        ++trackIndex;
                    }

                } else {
                    // Without the player, the same file checks run with no playback statuses.
                    int trackIndex = 0;
                    int numTracks = activity.playlist.size();

                    while (trackIndex < numTracks) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;

                            if (activity.audioCacheService.isDownloaded(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.
                                        getCacheItem(audioUrl);

                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = cacheOn &&
                                            activity.isCacheFileAvailable(cacheItem.filePath);

                                    if (fileAvailable) {
                                        ++trackIndex;
                                        continue;
                                    }

                                    activity.audioCacheService.setFlagged(audioUrl, false);
                                    update = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = cacheOn &&
                                            activity.isCacheFileAvailable(cacheItem.filePath);

                                    if (fileAvailable) {
                                        activity.audioCacheService.setFlagged(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }

                            }

                        }

                        ++trackIndex;
                    }

                }

            } else {

                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

            }

            return update;
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Player broadcasts are ignored unless the service holds this screen's playlist, so
            // playback of another playlist leaves these controls alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is absent or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {

                    // Preparing already shows pause and resets the bar and the time to zero.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisibility(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        resetBlink();
                        break;

                    // A pause starts the blinking time display; Playing, Preparing and Stopped
                    // stop it through resetBlink.
                    case Paused:
                        setPlayPauseVisibility(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        resetBlink();

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }

            } else if ("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked while the player is stopped and a real title is
                // shown. An empty or missing text becomes the no_track text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {

                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }

                    }

                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quavanor.dangdutkoplo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");

                // Error text replaces the title, and updatePlaybackUi leaves it there until the
                // title view is looked up again.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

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
            } else if ("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds this one, and in that case the service is handed the new list
                // below.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // LOADED and EXPANDED both adopt the manager's current playlist with this screen's
                // saved modes, sync it with the service and rebuild the list. LOADED also saves
                // the playlist back and refreshes the controls.
                Playlist loadedPlaylist = Audio496264_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                    }

                }

            } else if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved copy that could not be used, for example one older than the age limit,
                // leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio496264_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

                if ("com.quavanor.dangdutkoplo.Audio496264.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusCode = intent.
                            getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS");

                    if (statusCode != null) {
                        // valueOf throws when the status name is unknown; only ERROR_EXPANDING
                        // acts, hiding the spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                        switch (status) {

                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING: {
                                hideRefreshAction();
                                break;
                            }

                        }

                    }

                }

            }

        }

    }

}
