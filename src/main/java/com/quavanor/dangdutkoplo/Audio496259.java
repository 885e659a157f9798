/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives playback by sending intents to a bound
 * AudioService, while AudioCacheService keeps per-track download records. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so the code
 * treats audioService and cacheService as possibly null until their connections arrive. When the
 * track arrays need expansion, Audio496259_PlaylistManager loads, expands and saves the playlist
 * in the background and hands the result back through PlaylistManagerReceiver and its static
 * current playlist. Shuffle and repeat choices live in a preferences file and are written onto
 * every playlist the activity adopts, and CacheSyncTask reconciles each row's cache record once
 * both services are connected.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons, as the adapter's row-tap listener and
 * as the builder of each row's context menu, so PlaylistAdapter calls back into onTrackSelected
 * and buildContextMenu.
 */
public class Audio496259 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Activity
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColors starts it
     * equal to primaryColor before asking the toolbar theme for a secondary shade.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Only set when onToolbarSwatchReady receives something other than -1, and then painted behind
     * the music controls.
     */
    private int swatchColor;
    int appNameRes = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track arrays need Audio496259_PlaylistManager to expand them; it
     * routes loading through that service, makes onRestart reload and onStop save, and is carried
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or the service connection plays track 0 once the playlist and the
     * service are both present, then clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show the spinner once the item exists.
     */
    private boolean progressPending;
    /**
     * The list the adapter shows; onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, so later index changes are shared with playback.
     */
    private Playlist playlist;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * once by refreshAdapter or onServiceConnected, whichever first finds both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until the menu is built, and kept null when the refresh item is removed, which is how
     * showRefreshSpinner knows it has to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation read in onCreate, or -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * shareAllowed gates the per-row share context entry; shareInMenu decides whether the toolbar
     * share item is kept and pinned as an action.
     */
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;

    // Track Info
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; each new item resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, filled by showTrackInfo or the tag callback
     * and saved one by one so the dialog can be refilled after recreation; a null or empty string
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched; set before the progress dialog is shown, whose
     * preparation starts the fetch, and cleared when a result or failure arrives. A non-null value
     * in saved state tells onCreate a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose status request failed with code -1 or -3; volatile because the
     * stream task's error callback writes it while the main thread reads it when deciding whether
     * to fetch.
     */
    volatile String lastBadUrl;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    // Set Ringtone, etc.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position awaiting a permission; -1
     * means nothing is pending. They carry the request across the settings screen and the
     * permission prompt, and the type doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    // Service and related stuff
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Local broadcasts stay inside this process; all three receivers are registered on this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder's serviceRef on connection and null before that, which is why most
     * callers check it.
     */
    private AudioService audioService;
    /**
     * bindRequested is set before bindService so a second onStart or playTrack does not bind
     * twice, while serviceBound only turns true in the connection callback. onStop unbinds only
     * when bindRequested is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set on connection like audioService; the context menu offers download entries only while it
     * is non-null, and the download actions fall back to intents sent to AudioCacheService when it
     * is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    
    // Support Widgets and related stuff
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, saved across recreation; several checks compare it with
     * the no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Flips on each blinker tick to show or hide the current time while paused.
     */
    private boolean blinkState = false;
    /**
     * One Toast is reused so rapid mode changes replace the message instead of queueing more
     * toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Held so onStop can cancel a reconciliation that is still running.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496259_activity_title);
    }

    @Override
    protected void setContentView() {
        // Overrides the base class hook so the content view is the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496259_activity_title);

        // The stub is replaced by the music_controls layout; setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout, and a failed inflate hides the stub.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each control routes clicks to onClick, which dispatches on the view id; buttons missing
        // from the layout are skipped, and play and pause are only looked up when not already
        // cached.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must contain the recycler; refreshAdapter, updateSeekBar
        // and the receivers all use it. Fixed size tells RecyclerView its own size does not change
        // with the adapter contents.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet resolved; it is resolved only once.
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // Set when a track info fetch was in progress at save time; together with showingTrackInfo
        // it makes the playlist load below pass a max age of 0 instead of one day.
        boolean showingTrackInfonow = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Every key read here is written by onSaveInstanceState under the same name.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfonow = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is pushed back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // AutoPlayTrack is only honoured on a fresh start, so a recreated activity does not start
        // the track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three start paths: the manager is idle and the playlist needs expansion, so the saved
        // JSON is requested and the result arrives through PlaylistManagerReceiver; the manager is
        // idle and the playlist is static, so it is built here; or the manager is already busy,
        // and its result is awaited.
        if (!Audio496259_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496259_track_types, R.array.Audio496259_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when the info
                // dialog was showing or being fetched.
                loadPlaylist(showingTrackInfo || showingTrackInfonow ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // Static playlists are built from the four resource arrays in one step; the folder
                // is also used to find asset files for tag reading and is handed to the ringtone
                // service, and the id is set to this class's name.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.folder = "Audio496259/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audio496259_track_files,
                        R.array.Audio496259_track_titles, R.array.Audio496259_track_descriptions,
                        R.array.Audio496259_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so the user's last choice
                // is applied to a freshly built list.
                resourceBuilder.shuffleMode = resolvePlaylistMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // With the manager busy, the expandable flag is only recomputed on a fresh start; on
            // recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496259_track_types, R.array.Audio496259_track_files);
                needRefresh = playlistExpandable;
            }
            // refreshMenuItem is still null in a new instance, so the request is recorded in
            // progressPending and applied when onCreateOptionsMenu runs.
            if (Audio496259_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    private void applyColors(int requestedColor) {
        // -1 is the sentinel for "use the toolbar theme", so a requested color of 0xFFFFFFFF,
        // which is -1 as an int, is never applied directly and falls back to the theme. When the
        // theme attribute is missing, primaryColor keeps its previous value.
        if (requestedColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = requestedColor;
        }
        // The secondary shade defaults to the primary and is refined from the theme when one is
        // set.
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Transport icons and time texts take the primary color; the shuffle and repeat indicators
        // take the secondary one, which updateShuffleButton and updateRepeatButton swap for the
        // primary when their mode is on.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primaryColor) {
        // -1 means no swatch was produced; the background is then left as it is, but the controls
        // are still recolored with the given primary color.
        if (toolbarSwatch != -1) {
            swatchColor = toolbarSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(primaryColor);
    }

    private static String getAudioEventName() {
        String lowercaseTitle = "Audio".toLowerCase();
        return lowercaseTitle + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made elsewhere takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.quavanor.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matched by the unconditional
        // unbind in onStop.
        bindService(new Intent("com.quavanor.dangdutkoplo.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when the previous one was released in onStop, so one start
        // registers each exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service has not connected yet this shows the idle state; onServiceConnected calls
        // updateSeekBar again.
        updateSeekBar();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return, and the manager's status picks the
        // action: EXPANDED runs the expansion again, SAVED reloads the saved file with the one-day
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio496259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

        // Saves the list scroll, the playlist's player state and its current index to this
        // activity's private preferences.
        saveListState();

        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager reports that it is
        // already saving or expanding.
        if (playlistExpandable && !Audio496259_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A reconciliation still running is cancelled; its loop checks isCancelled before each
        // row, and after cancel AsyncTask delivers to onCancelled rather than onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only if a bind was requested; clearing both flags lets the
        // next onStart bind again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart always binds, so the binding is released even before it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        // Receivers are unregistered and nulled so the null checks in onStart register fresh ones.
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

        // Dropping these makes later updates look the views up again; it also ends the
        // progressUpdater loop, which stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner and the pending flag so a stopped screen does not carry a spinner
        // request over.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // An unfinished info fetch is cancelled and dropped along with its pending row.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        // A paused track's blink would otherwise tick on, holding this screen.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being retained across a configuration change; onPause clears
        // it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending row is only written while a fetch is in progress, so onCreate's null check
        // tells whether the restore happened mid-fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    private void expandPlaylist() {
        Intent i = new Intent("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496259_PlaylistManager.class);

        // The manager receives, through its static current playlist, a playlist from a builder
        // given no resource arrays, carrying the folder, modes and id; the EXPAND request then
        // names the arrays to fill it from and asks for the result to be saved to
        // Audio496259_playlist.json.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Audio496259/playlist_0";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = resolvePlaylistMode();
        pb.repeatMode = resolveRepeatMode();
        pb.id = this.getClass().getName();
        Audio496259_PlaylistManager.setCurrentPlaylist(pb.build());

        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496259_track_files);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496259_track_titles);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496259_track_descriptions);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496259_track_types);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496259_playlist.json");
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, or
        // onStop clears it.
        showRefreshSpinner();
    }

    // Audio stuff

    private void refreshAdapter() {
        // The adapter is created on the first call, with this activity as context, row-tap
        // listener and context-menu builder; later calls only swap in the current playlist.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496259);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after each swap from the listIndex that saveListState
        // wrote.
        this.restoreListScroll();

        // Autoplay needs both the list and the bound service; until both exist autoPlayTrack stays
        // set and onServiceConnected plays it instead.
        if (playlist != null && audioService != null) {

            // Example: launched with AutoPlayTrack 3 while the service is paused on another
            // playlist, track 3 starts; paused on this same playlist, nothing starts. Either way
            // the request is spent.
            if (autoPlayTrack >= 0) {
                boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameplaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameplaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The activity's index changes even when nothing can be played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so a position the adapter cannot resolve stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            // The service is given the activity's playlist first, so the TRACK_INDEX in the play
            // intent refers to this list; retries are reset and auto-resume is turned off.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);
                startService(i);

                // The title view is dropped so the next setTrackTitle looks it up again; if the
                // binding was lost, the same play intent is used to bind, otherwise the seek bar
                // is refreshed now.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in a named preferences file that any component opening the same name shares,
        // unlike the list state, which getPreferences keeps in a file named after this activity
        // class.
        return getSharedPreferences("com.quavanor.dangdutkoplo.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service, the activity's list, the indicator and the stored
        // preference in that order; commit writes synchronously, and the toast only appears for a
        // non-empty message, so menu choices, which pass null, stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Choosing SHUFFLE reshuffles the activity's list; SEQUENTIAL only changes the mode and
        // reorders nothing here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is reshuffled only when hasSameOrder reports a different order from
        // the activity's list, or when the activity has no list.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // getString falls back to OFF, so the stored mode is never null while getPrefs returns a
        // file, and the playlist and service fallbacks only matter if it returns null. A stored
        // name that matches no constant makes valueOf throw.
        Playlist.RepeatMode mode = storedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode resolvePlaylistMode() {
        // Same order as resolveRepeatMode: the stored value with SEQUENTIAL as its default, then
        // the list, then the service.
        Playlist.ShuffleMode mode = storedPlaylistMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode storedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode storedPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION comes back when no row is fully visible, for example with an empty list or a
        // single row taller than the screen; row 0 is stored then.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                // The player state is stored by enum name next to the current index.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar only when shareInMenu is set; otherwise it is
        // removed from the menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a spinner requested earlier
        // through progressPending is shown now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload instead of the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, the submenu entries are checked to match the resolved modes:
        // any shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other
        // than ALL_TRACKS or ONE_TRACK checks "off".
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = resolvePlaylistMode();
                MenuItem menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: {
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(repeatMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Repeat choices need a playlist and are only marked handled when one exists;
            // otherwise the item goes on to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Shuffle choices apply the mode but leave handled false, so the base class also
            // receives these items.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The scroll position is saved first because the expansion replaces the list and
            // refreshAdapter restores the saved row.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers what the service is playing: the listening_to string around
                // the now-playing title, unless that is the no_track placeholder, followed by a
                // space and the item's uri when it is public. Without a loaded track it falls back
                // to the activity's current item, then to the app name.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this activity's playlist, whether playing, paused or
        // stopped; it gates most playback updates on this screen.
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and item ids carry the row position, which
        // onContextItemSelected reads back; an invalid position builds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry only appears on devices with a phone radio.
                if (this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The download entries follow the row's cache record, so they wait for the bound
            // cache service.
            if (item != null && cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Downloaded rows offer delete (19), queued or downloading rows offer cancel (13),
                // and any other row offers download-and-play (11) and download (12).
                CacheItem cacheItem = cacheService.isDownloaded(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Group 4 shares the row.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by buildContextMenu; -1 marks items not built there,
        // which go to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries take two permission steps: the write-settings grant first when it is
            // missing, then external storage; requestStoragePermission ends by calling setAsSound.
            // The group number doubles as the request code.
            case 1: {
                if (ringtoneAllowed == false) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
                break;
            }
            case 2: {
                if (notificationAllowed == false) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
                break;
            }
            case 3: {
                if (alarmAllowed == false) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
                break;
            }
            case 4: {
                if (shareAllowed == false) {
                    break;
                }
                // Shares the row's text built by buildShareText, falling back to the app name when
                // it is empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = buildShareText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                        }
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing the progress dialog is what starts the fetch: onPrepareDialog
                        // reads pendingItem and launches the matching task.
                        this.pendingItem = audioItem;
                        showDialog(ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own id from IdGenerator; with flags 0, one
                        // whose request code and intent match an existing PendingIntent would come
                        // back with the old extras, so distinct ids keep each row's index and
                        // title.
                        int pendingIntentId = IdGenerator.next();
                        final Playlist fplaylist = playlist;
                        final String ftitle = audioItem.title;
                        // The play intent targets AudioService with the row index, player type 0,
                        // the playlist id and the manager prefix, plus a nested PendingIntent that
                        // asks the manager to load Audio496259_playlist.json.
                        Intent intent = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", position);
                        intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                        if (fplaylist != null) {
                            intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_ID", fplaylist.id);
                        }
                        intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio496259_PlaylistManager.getActionPrefix());
                        if (ftitle != null && !ftitle.isEmpty()) {
                            intent.putExtra("com.quavanor.dangdutkoplo.extra.TITLE", ftitle);
                        }
                        Intent playlistLoadIntent = Audio496259_PlaylistManager.createLoadIntent(this, "Audio496259_playlist.json");
                        intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the uri, the autoplay flag and the play
                            // PendingIntent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download is queued without autoplay, by direct call or by a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14: {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop (16, 17) only act when the row is the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Restart: for the current track the service seeks to 0 and the stored playback
                // position is reset; for any other row only the stored position is reset, which
                // needs the cache service. Rows are redrawn only if something was reset.
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service or, without it, a DELETE intent
                        // carrying the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed, including ones whose checks made them
        // do nothing.
        return true;
    }

    private void requestStoragePermission(int permissionType, int position) {
        // The request is recorded first because the rationale dialog and the system prompt both
        // finish later and read the pending type and row back.
        pendingPermissionType = permissionType;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, a Yes/No dialog comes first; Yes fires the system
            // request with pendingPermissionType as the request code, while No or cancel clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: { // Yes
                                ActivityCompat.requestPermissions(Audio496259.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {

                // Otherwise the system prompt is shown directly, and onRequestPermissionsResult
                // continues with the same type code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                return;
            }
        }

        // With the permission already held, the sound is set straight away and the pending request
        // is cleared.
        switch (permissionType) {
            case 1: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from the context menu, and the row comes
        // from pendingPermissionItem. A denial or empty result does nothing, and the pending
        // request is cleared after any code, including ones passed on to the base class.
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void requestSettingsPermission(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = position;
        // Yes opens the system write-settings screen for this package; its return lands in
        // onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues to the
        // storage step.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: { // Yes
                        String packageName = "package:com.quavanor.dangdutkoplo";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(packageName));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) there is no per-app write-settings grant to check, so this
        // returns true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called from the stream task's callback; the task and pending row are cleared first, and
        // the dialog work is posted to the main thread through handler.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_TRACK_INFO_PROGRESS);

                    String nl = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference; it is what a repeated stream
                    // uri produces, and that case shows only the title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". The summary lists online or offline (status 0
                        // is offline), current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no tags, so the artist, album and year sections are
                    // emptied and hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);

                    isDifferentUrl(item.uri);
                }
            });
        }
    }

    private boolean isDifferentUrl(String uri) {
        // A null uri counts as not different, so a live stream without a uri is never fetched and
        // is shown with ShoutcastInfo.empty().
        return uri != null && !uri.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case ID_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so a later recreation does not rebuild
                // the dialog.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case ID_TRACK_INFO_PROGRESS: {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling cancels and drops a running fetch and removes the dialog; with no
                // task running, pendingItem is left as it was.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                dialog = pdialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_TRACK_INFO: {

                // Each section below is shown with its heading and divider only when its string is
                // non-empty and hidden as a group otherwise; the title alone falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleView.setText(trackInfoTitle);
                        } else {
                            String titleText = getString(R.string.track_has_no_title);
                            trackTitleView.setText(titleText);
                        }
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The offset is applied in a posted runnable so it runs after the text
                            // has been laid out; it is only restored when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case ID_TRACK_INFO_PROGRESS: {
                // Preparing the progress dialog starts the fetch for pendingItem: live streams ask
                // for stream status, assets are read locally, and anything else is read from its
                // uri. Each path ends by posting the info dialog, or, with no item, by removing
                // the progress dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadUrl is not fetched again.
                        // It is shown with ShoutcastInfo.empty(), which showTrackInfo treats as no
                        // data.
                        if (isDifferentUrl(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.MediaListener callback = new StreamInfoTask.MediaListener() {

                                @Override
                                public void onInfoReceived(final ShoutcastInfo information) {
                                    // The result goes to showTrackInfo, which does its own posting
                                    // to the main thread.
                                    showTrackInfo(item, information);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two codes mean the stream has no status page,
                                    // so it is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TagCallback callback = new TagCallback() {

                            @Override
                            public void onTagsLoaded(final TrackTags information) {
                                // Clearing the task and row first keeps the progress dialog's
                                // cancel listener from acting on a finished fetch.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(ID_TRACK_INFO_PROGRESS);

                                            // Tag values replace the dialog fields and an empty
                                            // tag title falls back to the playlist title; with no
                                            // tags at all, only title and description are shown.
                                            if (information != null) {
                                                trackInfoTitle = information.title;
                                                if (trackInfoTitle == null || trackInfoTitle.isEmpty()) {
                                                    trackInfoTitle = item.title;
                                                }
                                                trackInfoArtist = information.artist;
                                                trackInfoAlbum = information.album;
                                                trackInfoYear = information.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                            }

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                // Example: folder "Audio496259/playlist_0" and uri "a.mp3" open
                                // "Audio496259/playlist_0/a.mp3"; with a null or empty folder the
                                // uri is opened as given, and without a playlist that same default
                                // folder is used.
                                String trackName = item.uri;
                                String audioFileName;
                                String playlistpath = playlist != null ? playlist.folder : "Audio496259/playlist_0";
                                if (playlistpath != null && !"".equals(playlistpath)) {
                                    audioFileName = playlistpath + "/" + trackName;
                                } else {
                                    audioFileName = trackName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioFileName);
                                AssetInfoTask atask = (AssetInfoTask) trackInfoTask;
                                atask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_TRACK_INFO_PROGRESS);

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Rows that are neither live streams nor assets have their tags read
                            // from the uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending row there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen: if the grant is now held and a request is
            // still pending, the chain continues to the storage step; otherwise the pending
            // request is dropped.
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: { // check for android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS permission
                if (canWriteSettings() == true) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionItem != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Assumes a phone radio when no TelephonyManager is returned; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, counts as none.
        boolean hastelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phonetype = tm.getPhoneType();
            if (phonetype == TelephonyManager.PHONE_TYPE_NONE) {
                hastelephony = false;
            }
        }
        return hastelephony;
    }

    private void setAsSound(int position, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and for ringtones a phone radio; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeText = getTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the RingtoneManager type go to
                        // SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int soundType) {
        String typeText = "";
        // Only the three RingtoneManager types used by setAsSound are accepted; any other value
        // throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeText = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeText = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeText = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeText;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or absent external storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)". A
     * remote item adds a space and its uri. With no title the uri is used alone. The result is
     * wrapped in the listening_to string, or "" when there is nothing to wrap.
     */
    private String buildShareText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String title = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                // Artist, album and year join with ", " inside one pair of parentheses, in that
                // order; with none of them no parentheses are added.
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
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Request code for the write-settings screen, read back in onActivityResult.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids for the info dialog and its progress dialog, passed to showDialog and
     * removeDialog.
     */
    private static final int ID_TRACK_INFO = 2;

    private static final int ID_TRACK_INFO_PROGRESS = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives playback broadcasts from AudioService through the local broadcast manager and
     * mirrors them into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list leaves these controls alone.
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }

            if ("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name, and valueOf needs an exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar to 0:00, shows play, stops the blink and blanks a
                    // real title while keeping the no_track placeholder.
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Playing refreshes the seek bar, which also restarts the one-second progress
                    // loop, and shows pause.
                    case Playing: {
                        updateSeekBar();
                        setPlayPauseVisible(true);
                        resetBlinker();
                        break;
                    }
                    // Preparing shows the service's now-playing text, shows pause and resets the
                    // position display to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop.
                if (seekBar == null) {
                    return;
                }
                int datapos = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.SEEK_POSITION", 0);

                seekBar.setProgress(datapos);
                setCurrentTimeText(TimeFormat.format(datapos));
            } else if ("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String dataString = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; a real text arriving while the
                // service is stopped is blanked instead, unless the placeholder is already
                // showing.
                if (dataString == null || dataString.length() == 0) {
                    dataString = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            dataString = "";
                        }
                    }
                }
                setTrackTitle(dataString);
            } else if ("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quavanor.dangdutkoplo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message is ignored.
                String error_message = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                    return;
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar and, for a paused track of this playlist, the blink are brought in line
            // with the service as soon as it connects.
            updateSeekBar();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service receives this playlist; a service already holding the same playlist
            // gives its instance to the activity and the adapter, so both share index and order. A
            // service holding another playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceplaylist = audioService.getPlaylist();
                    if (serviceplaylist == null || serviceplaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSamePlaylist(serviceplaylist)) {
                            playlist = serviceplaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceplaylist);
                            }
                        }
                    }
                    // A pending autoplay runs now without checking the service's state, unlike in
                    // refreshAdapter.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeButtons();
            // startCacheSync does nothing until the cache service is bound too.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared audio_cache.dat file, then merges in the
            // records of Audio496259_cache.dat and deletes that file, before the first
            // reconciliation.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio496259_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            cacheApi = null;
        }
    };

    /**
     * Reconciles the rows with the cache once both services are bound.
     */
    private void startCacheSync() {
        // Whichever connection arrives second starts the task, and each call creates a new one.
        if (serviceBound && cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Toggles the current time's visibility on each tick; started when playback pauses and stopped
     * by resetBlinker and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing, so the loop ends
            // after pause or stop, or once onStop drops seekBar. A position of -1 shows 0:00.
            if (audioService == null) {
                return;
            }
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
    };

    /**
     * Runs off the main thread and reads the owner's playlist and services directly, so owner must
     * be set before execute; the result is a Boolean saying whether any cache record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio496259 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist ownerPlaylist = owner.playlist;
            boolean synced = false;

            // Without a playlist or a bound cache service there is nothing to reconcile.
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
                String infourl;
                String fileName;
                AudioItem current;
                boolean sameplaylist;
                int rowcount;
                // With the audio service bound, each row is checked against both the cache and
                // playback; without it only the download records are checked.
                if (owner.audioService != null) {
                    sameplaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and sameplaylist being false keeps any row from being treated
                    // as current.
                    current = sameplaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    rowcount = owner.playlist.size();
                    for (int i = 0; i < rowcount && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            infourl = item.uri;

                            boolean samecurrent = item.isSameAs(current);

                            // A record flagged as downloaded is unflagged when caching is off or
                            // its file is gone; a record in DOWNLOADED state but not flagged is
                            // flagged when caching is on and the file exists, and otherwise reset
                            // to NONE.
                            if (owner.cacheService.isDownloaded(infourl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(infourl);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled == false ||
                                            (cacheEnabled == true && owner.playerFileExists(cacheItem.filePath) == false)) {
                                        owner.cacheService.setFlagged(infourl, false);

                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileName = cacheItem.filePath;

                                    if (cacheEnabled == true &&
                                            owner.playerFileExists(fileName)) {
                                        owner.cacheService.setFlagged(infourl, true);
                                    } else {
                                        owner.cacheService.setStatus(infourl, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }

                                // Queued rows are queued again when auto-download is enabled; rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // track are set to STOPPED.
                                CacheItem.CacheState cstate = cacheItem.state;
                                if (resumeQueued && cstate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cstate == CacheItem.CacheState.PLAYING ||
                                        cstate == CacheItem.CacheState.STREAMING) {
                                    if (!sameplaylist || !samecurrent) {
                                        owner.cacheService.setStatus(infourl, CacheItem.CacheState.STOPPED);
                                        synced = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged here.
                            if (sameplaylist && samecurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(infourl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(infourl, CacheItem.CacheState.PLAYING);
                                    }
                                    synced = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(infourl, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }

                        }
                    }
                } else {
                    // Same download checks as the loop above; the unflag condition is the same
                    // test written the other way round.
                    rowcount = owner.playlist.size();
                    for (int i = 0; i < rowcount && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            infourl = item.uri;
                            if (owner.cacheService.isDownloaded(infourl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(infourl);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled == true &&
                                            owner.playerFileExists(cacheItem.filePath))) {
                                        owner.cacheService.setFlagged(infourl, false);

                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileName = cacheItem.filePath;

                                    if (cacheEnabled == true &&
                                            owner.playerFileExists(fileName)) {
                                        owner.cacheService.setFlagged(infourl, true);
                                    } else {
                                        owner.cacheService.setStatus(infourl, CacheItem.CacheState.NONE);
                                    }

                                    synced = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return synced;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean synced = (Boolean) result;

            // Redraws the list only when a record changed.
            if (!isCancelled() && synced.booleanValue() && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither action changes
     * this screen.
     */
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
     * Handles Audio496259_PlaylistManager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service gets the new list is decided before playlist is replaced,
                // while it can still be compared with the old one; a service with no playlist
                // counts as a match.
                boolean sameplaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        sameplaylist = true;
                    } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                        sameplaylist = true;
                    }
                }

                // Modes are resolved before adopting the loaded list and then written onto it, so
                // the stored choices win over whatever the file held.
                Playlist.RepeatMode repeatmode = resolveRepeatMode();
                Playlist.ShuffleMode shufflemode = resolvePlaylistMode();

                Playlist loadedPlaylist = Audio496259_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;

                    // syncPlaylistLoad moves the service's current track onto the new list before
                    // the adapter shows it; the list is then saved back with its modes.
                    syncPlaylistLoad(playlist);

                    refreshAdapter();
                    updateModeButtons();
                    savePlaylist();

                    // sameplaylist can only be true with audioService non-null, so these calls
                    // cannot hit a null service.
                    if (sameplaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list, so the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without saving here, since the expand
                // request asked the manager to save.
                boolean sameplaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        sameplaylist = true;
                    } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                        sameplaylist = true;
                    }
                }

                Playlist.RepeatMode repeatmode = resolveRepeatMode();
                Playlist.ShuffleMode shufflemode = resolvePlaylistMode();

                Playlist expandedPlaylist = Audio496259_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;

                    syncPlaylistLoad(playlist);
                    refreshAdapter();
                    updateModeButtons();

                    if (sameplaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();

            } else if ("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the title status is untouched; only
                // an expansion error hides the spinner.
                String statusText = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds; the callers pass 86,400,000 for one day, or 0.
        Intent i = new Intent("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.action.LOAD", null, this, Audio496259_PlaylistManager.class);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496259_playlist.json");
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void savePlaylist() {
        // The playlist to save is published through the manager's static current playlist before
        // the SAVE request is sent.
        Intent i = new Intent("com.quavanor.dangdutkoplo.Audio496259.PlaylistManager.action.SAVE", null, this, Audio496259_PlaylistManager.class);
        i.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496259_playlist.json");
        Audio496259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
    private void syncPlaylistLoad(Playlist list) {
        // Nothing happens without a bound service, and a service with no playlist simply receives
        // the list.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is not the activity's own instance, it must describe the
                // same playlist or the service keeps its list. The service's index is kept if its
                // item is the current track; otherwise that track is searched for in the new list
                // by item, then by uri. Example: index 4 no longer holds the current track and the
                // new list has it at row 6, so row 6 becomes current.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOfItem(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    private boolean playerFileExists(String fileName) {
        // Resolves the name through the cache service's file path; false when unbound or when the
        // name is null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updateModeButtons() {
        updateShuffleButton(resolvePlaylistMode());
        updateRepeatButton(resolveRepeatMode());
    }

    private void setPlayPauseVisible(boolean visible) {
        // Pause shows only when asked for and the service holds this playlist, and exactly one of
        // play and pause is visible.
        boolean playpause = visible && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playpause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playpause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                // SEQUENTIAL resets the icon and dims it to the secondary color; SHUFFLE only
                // tints the current icon with the primary color.
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon, and its
            // second setColorFilter replaces the first, so it ends tinted with primaryColor; OFF
            // and anything else get the secondary color.
            switch (mode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The status is stored even when the view is not found, so it still reaches the saved
        // state.
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetBlinker() {
        if (blinker != null) {
            // Only acts once the current time view has been found; the view is made visible again
            // in case the blink left it hidden.
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, replacing any cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With this playlist in the service, the bar's maximum is the track duration and its
            // progress the current position, -1 showing 0:00; the progress loop starts only while
            // playing.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only replaced when no title view is cached yet or the status is
                    // missing or the placeholder.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist; the time
                // text follows the drag whenever the service is bound.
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
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Otherwise the controls show the idle state: disabled bar, zero times, no_track
                // title, play visible and no blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showRefreshSpinner() {
        // If the refresh item exists the spinner replaces its view; otherwise progressPending
        // defers it until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * These overrides answer base-class questions: the analytics type name, no custom window
     * color, not a detail screen, and toolbar enabled.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts from its current index,
            // or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int initialIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", initialIndex);
                intent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the activity's cursor and redraw the rows, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = resolvePlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String modeStatus = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, modeStatus);
            } else {
                String modeStatus = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, modeStatus);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // step.
            Playlist.RepeatMode mode = resolveRepeatMode();
            switch (mode) {
                case ALL_TRACKS: {
                    String modeStatus = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, modeStatus);
                    break;
                }
                case OFF: {
                    String modeStatus = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, modeStatus);
                    break;
                }
                case ONE_TRACK: {
                    String modeStatus = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, modeStatus);
                    break;
                }
                default:
                    break;
            }
        }

    }

}
