/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, plus a bound AudioCacheService for downloads and saved positions. onCreate either
 * builds the playlist straight from array resources or, when Playlist.isExpandable says so, asks
 * Audio496276_PlaylistManager to load a saved JSON copy; a PLAYLIST_NOT_LOADED reply triggers an
 * expansion. The manager's replies reach PlaylistManagerReceiver, which installs the static
 * current playlist, hands it to the service and refreshes the adapter. onStart binds both services
 * and registers three local-broadcast receivers, and onStop saves, unbinds and unregisters them.
 * Service broadcasts drive the seek bar, title, play/pause buttons and blinking time, and once
 * both services are connected a CacheSyncTask reconciles each row's cache state. Context-menu
 * entries set ringtones after a settings-then-storage permission chain, manage downloads, share
 * text or open a track-info dialog fed by background info tasks.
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

import com.quavanor.dangdutkoplo.Playlist.RepeatMode;
import com.quavanor.dangdutkoplo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every transport button, the adapter's track-click
 * listener and the adapter's context-menu builder. refreshAdapter passes this for all of those
 * roles when it creates the PlaylistAdapter, so these callbacks arrive here rather than in
 * separate listener objects.
 */
public class Audio496276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lower-cases the fixed prefix and appends the suffix, so the result is always "audio_event".
     * It takes no input.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio496276_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() { super.setContentView(R.layout.audio_main); }

    @Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    private static boolean initialized = true;
    /**
     * Being static, one ParentChecker instance is shared by every instance of this activity and
     * survives recreation of the screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    // region private members
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition to read the first fully visible row and by restoreListPosition to
     * scroll back to it. Both methods tolerate null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist behind the list rows. It is replaced by the PlaylistManager's copy on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED. In onServiceConnected it is replaced by the service's
     * own instance when both are the same playlist, so afterwards the activity and the service may
     * work on a single shared object.
     */
    private Playlist playlist;
    /**
     * Cached lookup of the title TextView. playTrack and onStop reset it to null. updatePlaybackUi
     * treats null as a reason to rewrite the title from the service, and setTrackTitle looks the
     * view up again.
     */
    private TextView trackTitleView;
    /**
     * Re-fetched on every updatePlaybackUi call and cleared in onStop. For that reason the
     * broadcast handlers and progressUpdater check it for null before use.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The toolbar refresh item. It is null while the menu has not been created or when needRefresh
     * removed the item. startRefreshing uses that null to defer the spinner through
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track arrays must go through the PlaylistManager, as decided by
     * Playlist.isExpandable. It controls saving in onStop and reloading or re-expanding in
     * onRestart. It is kept in saved state so a recreated screen does not recompute it while the
     * manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Set when startRefreshing runs before the menu exists. onCreateOptionsMenu then starts the
     * spinner. It is saved with instance state so a rotation during an expansion still shows
     * progress.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible. The OK button and cancelling clear
     * it. onSaveInstanceState stores it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This and the following track-info fields hold the texts last built by showTrackInfo.
     * onPrepareDialog reads them to fill the dialog, and they round-trip through instance state so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The text last passed to setTrackTitle. It is compared against the no_track string to tell a
     * placeholder from real text, and it is saved and re-shown on recreation.
     */
    private String statusText;
    /**
     * The item whose track info is being fetched. A non-null value in saved state makes onCreate
     * treat the load as restoring a pending info request.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and nulled by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isDifferentUrl. A live stream whose URI equals this value is not queried for
     * stream info. It round-trips through instance state under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * -1 means the app-name resource has not been resolved yet. onCreate resolves it once, and the
     * share paths use it for the fallback text.
     */
    int appNameRes = -1;
    /**
     * When true, the next refreshAdapter or service connection plays track 0, provided the service
     * is stopped or paused on a different playlist. onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start, with -1 meaning none.
     * refreshAdapter or onServiceConnected uses it once, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Colours used to tint the controls: primary for the transport buttons and texts, secondary
     * for the shuffle and repeat indicators when they are off. Both start as the literal ARGB
     * value shown until applyColors overwrites them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set true when the activity retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    private Audio496276.PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent cache-sync task. onStop cancels it, and the next pair of service connections
     * starts a new one.
     */
    private Audio496276.CacheSyncTask cacheSyncTask;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across permission dialogs,
     * the settings screen and permission results. Each field is -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation read in onCreate. It stays -1 when the window manager returns no default
     * display.
     */
    private int rotation = -1;
    private AudioCacheApi cacheApi;
    // endregion

    // region constants
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and any
     * other id falls through to the superclass.
     */
    static final int DIALOG_ID_GETTING_INFO = 3;
    // endregion

    private int musicControlsColor;

    /**
     * The first three flags gate the ringtone, notification and alarm context-menu entries. The
     * ringtone entry also needs a phone-capable device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * shareEnabled gates the per-track share entry in the context menu. metadataEnabled decides
     * whether the toolbar share action is kept or removed.
     */
    private boolean shareEnabled = false;
    private boolean metadataEnabled = false;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Service state.
    private boolean bindPending = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. onStart and playTrack
     * check it together with bindPending to avoid a second bind.
     */
    private boolean serviceBound = false;
    /**
     * Set by the cache connection. startCacheSync needs both this and serviceBound before it runs.
     */
    private boolean cacheServiceBound;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Runnables posted from the info-task callbacks therefore touch views on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    // region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class presumably sets the content view here, since the music-control stub and
        // the recycler are looked up by id right after this call.
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers all three receivers on this manager.
        initBroadcastManager();
        setToolbarTitle(R.string.Audio496276_activity_title);

        // See if we can inflate the music controls.

        ViewStub placeholder = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is present only before its first inflation; on a recreated window it may
        // already be gone, so a null result just skips inflation.
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's id from its own layout instead of taking the
            // stub's.
            placeholder.setInflatedId(View.NO_ID);
            View musicControls = placeholder.inflate();
            // An inflation that yields no view leaves the placeholder hidden instead of occupying
            // layout space.
            if (musicControls == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Both buttons are cached in fields because updatePlayControls toggles their visibility on
        // every state change. updatePlayControls repeats the same lazy lookup if these are still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The other transport buttons are not cached. onClick tells them apart by view id.
        ImageButton image = (ImageButton) this.findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) this.findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        // No null check is made here. playTrack, updatePlaybackUi and several menu handlers
        // dereference recyclerView later without one.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change the RecyclerView's own
        // size, so it can skip a full relayout of itself on data changes.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once per instance. The field starts at -1.
        if (this.appNameRes == -1) {
            this.appNameRes = AppUtils.getAppNameRes(this);
        }

        // Records whether a track-info fetch was in flight when the state was saved. It later
        // decides the maximum age passed with the playlist load request.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState, otherwise the
            // value is lost on recreation.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState only writes the scroll offset while the
            // info dialog is open.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Re-showing the saved title keeps an error or stream title visible across rotation.
            // updatePlaybackUi only replaces it when it is the no_track placeholder.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // The refresh spinner state and the expandability flag are restored, so a rotation
            // while the manager is busy keeps the menu consistent without re-querying resources.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an Intent and extract any data from it.

        Intent intent = this.getIntent();
        // Extras are read only on a fresh start. On recreation the intent is the same one, and
        // reading AutoPlayTrack again would restart the track after every rotation.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation.
        this.pendingAutoPlay = false;

        // Without a playlist from the PlaylistManager, build one from the track arrays.
        if (!Audio496276_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only taken when the manager is idle. Expandable arrays go through a load request,
            // and the rest are built synchronously below.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio496276_track_types, R.array.Audio496276_track_files);
            if (this.playlistExpandable) {
                // UI needs refreshing.
                this.needRefresh = true;

                // Accept a saved playlist up to a day old, unless track info is being restored.
                long maxAgeMillis = 0;
                if (!this.showingTrackInfo && !gettingInfo) {
                    maxAgeMillis = 60L * 60L * 24L * 1000L; // one day
                }
                // Asks the manager for the saved playlist. The answer comes back as
                // PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which starts
                // expandPlaylist.
                this.requestPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable arrays are turned into a playlist right here, so the list is
                // usable before any service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same folder and id, so this list and an expanded one
                // carry the same playlist id.
                builder.folder = "Audio496276/playlist_5";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio496276_track_files, R.array.Audio496276_track_titles, R.array.Audio496276_track_descriptions, R.array.Audio496276_track_types);
                // The saved shuffle and repeat modes are applied before build, so the new list
                // starts in the user's last modes.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist uses, so
                // lists built either way compare as the same playlist.
                trackBuilder.id = this.getClass().getName();

                this.playlist = trackBuilder.build();
                // At this point audioService is still null because binding happens in onStart.
                // refreshAdapter therefore only installs the adapter and scroll position, and
                // auto-play waits for onServiceConnected.
                this.refreshAdapter();
            }
        } else {
            // While the manager is loading or expanding, no playlist is built here; it arrives
            // later through a PlaylistManager broadcast. Only a fresh start recomputes
            // expandability, otherwise the restored flag is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio496276_track_types, R.array.Audio496276_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion still running shows the spinner. If the menu is not built yet,
            // startRefreshing defers it.
            if (Audio496276_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is requested once here and again from onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Display.getRotation returns one of the Surface.ROTATION_* constants.
            this.rotation = display.getRotation();
        }

        // Starts with theme-derived colours. onToolbarSwatchReady may later call applyColors again
        // with a concrete colour.
        applyColors(-1);
    }
    // endregion

    private void applyColors(int color) {
        // -1 means: derive the controls color from the toolbar theme.
        // An explicit opaque white (0xFFFFFFFF) equals -1 and is also taken as the theme request.
        // If the theme attribute resolves to 0, primaryColor keeps its previous value.
        if (color == -1) {
            // Example: a toolbar_theme attribute that resolves to a real theme id gives that
            // theme's primary colour. A 0 id leaves the previous primaryColor, which at first is
            // the field's initial value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = color;
        }

        // Secondary falls back to the primary colour when no toolbar theme is available to derive
        // it from.
        this.secondaryColor = this.primaryColor;

        // Looked up again independently of the branch above, because an explicit color argument
        // still needs the theme to compute the secondary colour.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        // Play, pause, prev, next and both time texts use the primary colour. Only the shuffle and
        // repeat indicators use the secondary one, matching their off state in the
        // update*Indicator methods.
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
        // -1 means no swatch was extracted, so the controls keep their current background.
        if (swatchColor != -1) {
            this.musicControlsColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.musicControlsColor);
            }
        }

        // The background colour becomes the tint colour. A value of -1 falls back to the toolbar
        // theme inside applyColors.
        applyColors(backgroundColor);
    }

    // region Broadcast Manager methods
    private void initBroadcastManager() {
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    // endregion

    // region onStart
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere applies when the screen
        // returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stays true after a successful bind until onStop, so this check prevents a
        // second bind on the same connection. playTrack can also set it when it binds.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent audioIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.START", null,  this, AudioService.class);
            // Player type 0 is sent in every play, start and download-and-play intent built in
            // this class.
            audioIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard. onStop unbinds it
        // unconditionally, so each start is paired with exactly one stop.
        this.bindService(new Intent("com.quavanor.dangdutkoplo.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Receive state changes from the background audio service.
        if (this.audioServiceReceiver == null) {
            // The filter covers the five service actions that AudioServiceReceiver tests for:
            // state, now-playing text, position, track change and error.
            IntentFilter broadcastFilter = new IntentFilter("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED");
            broadcastFilter.addAction( "com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            // onStop nulls each receiver after unregistering it, so every start registers a fresh
            // one and none is registered twice.
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
            }
        }

        // Set up a listener for any attempts to set a ringtone, notification, or alarm.
        if (this.ringtoneReceiver == null) {
            // Covers the success and error broadcasts sent by SetRingtoneService after setRingtone
            // starts it.
            IntentFilter broadcastFilter = new IntentFilter("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new Audio496276.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, broadcastFilter);
            }
        }

        // Set up a listener for any responses from the PlaylistManager service.
        if (this.playlistReceiver == null) {
            // These five actions match the branches in PlaylistManagerReceiver; PLAYLIST_SAVED is
            // listened for but has no branch there.
            IntentFilter broadcastFilter = new IntentFilter("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new Audio496276.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
            }
        }

        // Refresh the title, seek bar and play controls.
        this.updatePlaybackUi();
    }
    // endregion

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager, so fixed resource lists need no reload
        // after a restart.
        if (this.playlistExpandable) {
            // The banner is refreshed only on this expandable path.
            AdHelper.refresh();

            // Had the playlist expanded or saved?
            PlaylistStatus status = Audio496276_PlaylistManager.readStatus(this);
            // EXPANDED repeats the expansion and shows the spinner. SAVED reloads the saved copy
            // if it is at most one day old (86,400,000 ms).
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(60L * 60L * 24L * 1000L);
            }
        }
    }

    // region onResume
    @Override
    public void onResume() {
        super.onResume();
    }
    // endregion

    // region onBackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    // endregion

    // region onPause
    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row so refreshAdapter can scroll back to it after the
        // screen returns or the list is rebuilt.
        this.saveListPosition();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        this.configChanging = false;
    }
    // endregion

    // region onDelayedAdLoad
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    // endregion

    // region onStop
    @Override
    public void onStop() {
        super.onStop();

        // The list is written before the activity goes to the background, unless the manager is
        // saving or expanding.
        if (this.playlistExpandable && !Audio496276_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) asks the running sync to stop; its loops check isCancelled and
        // onPostExecute skips the redraw. A new sync starts when both services reconnect.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind the audio background service.
        if (this.bindPending) {
            // bindPending is true for any bind request, connected or not, so the unbind also
            // covers a bind that never completed.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        // onStart always binds, so the binding is released even before it has connected.
        this.unbindService(this.cacheConnection);
        // Clearing the flag makes startCacheSync wait for the next cache connection.
        this.cacheServiceBound = false;

        // Each receiver is unregistered and nulled, so onStart's null checks register it again
        // next time.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are looked up again on the next start, since updatePlaybackUi and setTrackTitle
        // re-fetch them when these fields are null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Removes the progress view and clears progressPending, so a stopped screen does not keep
        // a spinner.
        this.stopRefreshing();
    }
    // endregion

    // region onDestroy
    @Override
    public void onDestroy() {
        // Cancelling the task here keeps a late result from opening the info dialog on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        // The service reference is dropped so this instance no longer holds it after destruction.
        this.audioService = null;
        // A paused track's blink would otherwise tick on, holding this screen.
        this.blinkTimer.stop();

        super.onDestroy();
    }
    // endregion

    // region onRetainCustomNonConfigurationInstance
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before the base
        // class returns its retained object.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // endregion

    // region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is in flight. On restore its presence is what sets gettingInfo
        // in onCreate.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // Saved even when null, so a restored screen keeps skipping a stream already known under
        // this value.
        outState.putString("LastBad7Html", this.lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView, and only while the dialog
        // is showing, so a closed dialog saves no stale position.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // All info texts are saved even when the dialog is closed, because onPrepareDialog
        // rebuilds the dialog from them.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Restored and re-applied through setTrackTitle in onCreate.
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Only delegates. All restoring happens in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // endregion

    // region build PlaylistManager intent and start the service
    private void expandPlaylist() {
        // The application context is used so the service start does not depend on this activity
        // instance.
        Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio496276_PlaylistManager.class);
        // The manager gets an empty list that carries the folder, load mode, modes and owner class.
        // The tracks come from the array resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same folder and id as the direct build in onCreate, which keeps the expanded list
        // identifiable as the same playlist.
        builder.folder = "Audio496276/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();

        // Set before startService because the manager works on the statically shared current
        // playlist.
        Audio496276_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496276_track_files);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496276_track_titles);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496276_track_descriptions);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496276_track_types);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496276_playlist.json");
        // Requests that the manager save the expanded list to the JSON file, the same file name
        // that requestPlaylistLoad and savePlaylist use.
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both
        // stop the spinner started just below.
        this.startService(intent);

        this.startRefreshing();
    }
    // endregion

    // region refresh RecyclerView Adapter
    private void refreshAdapter() {
        // Guards calls that arrive before onCreate has set the recycler.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click listener and menu
        // builder. Later calls swap the playlist into the existing adapter, which keeps its
        // listeners.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio496276));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved scroll row is re-applied after every playlist change.
        this.restoreListPosition();

        // Without both a playlist and a connected service, auto-play stays pending.
        // onServiceConnected repeats the same checks once the binding completes.
        if (this.playlist == null || this.audioService == null) {
            return;
        }

        // Example: started with AutoPlayTrack=3 while the service is paused on another playlist,
        // track 3 plays. If the service is paused on this same playlist, or is playing, nothing
        // starts, but the request is still consumed.
        if (this.autoPlayTrack >= 0) {
            Playlist sPlaylist = this.audioService.getPlaylist();
            boolean samePlaylist = this.playlist.isSamePlaylist(sPlaylist);
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }

            // Reset even when nothing was played, so the request fires at most once.
            this.autoPlayTrack = -1;
        } else if (this.pendingAutoPlay) {
            Playlist sPlaylist = this.audioService.getPlaylist();
            boolean samePlaylist = this.playlist.isSamePlaylist(sPlaylist);
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        } else {
            // Returning here leaves pendingAutoPlay unchanged.
            return;
        }

        // Reached only after one of the auto-play branches, so a pending start-from-the-top
        // request is consumed once.
        this.pendingAutoPlay = false;
    }
    // endregion

    // region onTrackSelected
    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }

        // Starts playback through the same path as the context menu's play groups.
        this.playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }
    // endregion

    // region playTrack
    private void playTrack(int trackIndex) {
        // Order matters: the playlist's current index is moved first, then the row's item is
        // fetched from the adapter. A missing item still leaves the index moved but sends nothing
        // to the service.
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The recycler is assumed to exist; onCreate always sets it.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem == null) {
            return;
        }

        // With no bound service nothing is sent, and autoPlayTrack is not set either, so the
        // request is dropped.
        if (this.audioService != null) {
            // The service gets this playlist first, so the TRACK_INDEX extra refers to the same
            // list the user tapped.
            this.audioService.setPlaylist(this.playlist);

            // A fresh user request starts with zero retries and no automatic resume.
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            // The action string comes from the service itself, so it always matches what the
            // service handles.
            Intent start = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            start.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", trackIndex);
            this.startService(start);

            // Nulling the view makes updatePlaybackUi take the new track's title from the service
            // instead of keeping the old one.
            trackTitleView = null;

            // When the service is not yet bound, the same intent also binds it and the UI refresh
            // happens in onServiceConnected. Otherwise the UI refreshes right away.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(start, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }
    // endregion

    // region shared preferences
    private SharedPreferences getPrefs() {
        // A named file shared by every screen that opens it by this name, unlike getPreferences,
        // which is private to this activity class and holds the list position.
        return this.getSharedPreferences("com.quavanor.dangdutkoplo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it so
     * getRepeatMode returns it later. The toast shows only for a non-empty text; the options menu
     * passes null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String repeatModeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is on disk before the next
                // getRepeatMode call.
                editor.commit();
            }
        }

        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }

    /**
     * The local list is reshuffled when shuffle turns on. Turning it off only changes the mode
     * field and does not restore the old order here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String shuffleModeText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist sPlaylist = null;
        if (this.audioService != null) {
            sPlaylist = this.audioService.getPlaylist();
        }

        // The service may hold its own playlist object. It receives the mode too, and is
        // reshuffled only when this.playlist is null or hasSameOrder reports that its order
        // differs from the local one.
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !sPlaylist.hasSameOrder(this.playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }

        // The indicator is updated before the preference write, so the UI reflects the change even
        // if no preferences are available.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (shuffleModeText != null && shuffleModeText.length() > 0) {
            showToast(shuffleModeText);
        }
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode falls back to OFF whenever preferences
     * exist, the playlist and service are consulted only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     * The later steps only apply when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns null only when getPrefs returns null. Otherwise an absent key gives OFF.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode mode = null;

        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // Only setRepeatMode writes this key, and it uses name(), so the values match.
            mode = RepeatMode.valueOf(text);
        }

        return mode;
    }

    /**
     * Reads "PLAYLIST_MODE", the key setShuffleMode writes, with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode mode = null;

        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(text);
        }

        return mode;
    }

    /**
     * Reads the private preferences of this activity, not the shared getPrefs file. A missing
     * value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh, so the list can be scrolled back after
     * refreshAdapter runs.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is entirely visible, for example an empty list,
            // and is stored as 0.
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    // The player state name and current index are stored next to the scroll index,
                    // in the same private file.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // Synchronous write, so the value is on disk before the activity can be killed
                    // after onPause.
                    editor.commit();
                }
            }
        }
    }
    // endregion

    // region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu. This adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The toolbar share item is kept only when metadataEnabled is set, and it is then always
        // shown as an action with the share icon.
        if (this.metadataEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh is true for expandable playlists. Keeping the item reference lets
        // startRefreshing replace its icon with a progress view.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before this menu existed.
            if (this.progressPending) {
                this.startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both submenus check the entry matching the current effective mode each time the menu is
        // shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemIndex = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF or any other value keeps repeat_mode_off.
                int itemIndex = R.id.repeat_mode_off;
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    itemIndex = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemIndex = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                item = subMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The position is saved first so that refreshAdapter, which runs when the expansion
            // finishes, scrolls back to the same rows.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle entries leave handled false, so super.onOptionsItemSelected is still called
        // for them after the mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat entries act only with a playlist. Without one they also fall through to the
            // superclass.
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            // The stop action is sent only to a bound service, but the item counts as handled
            // either way.
            if (this.audioService != null) {
                Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stop);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Share text precedence: the service's now-playing text plus the current item's public
            // URI, then the playlist's current item, then the app name. Example: now playing
            // "Song" with a public URI gives listening_to("Song") followed by a space and the URI.
            String nowPlayingText = "";
            if (this.audioService != null && this.audioService.isTrackLoaded()) {
                String title = this.audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it is skipped like an empty
                // title.
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    nowPlayingText = this.getString(R.string.listening_to, title);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasPublicUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            // When nothing produced text, the app name is shared wrapped in listening_to.
            if (nowPlayingText.length() == 0) {
                String appName = AppUtils.getAppName(this, this.appNameRes);
                nowPlayingText = this.getString(R.string.listening_to, appName);
            }

            // Share the text to an app picker.
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
            }
            handled = true;
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Most UI updates go through this check. It is false while no service is bound, and false when
     * the service plays a playlist from another screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    // endregion

    // region buildContextMenu
    @Override
    public final void buildContextMenu(ContextMenu menu, int trackPosition) {
        // Positions outside the playlist give no menu at all.
        boolean audioTrack = (this.playlist != null && this.playlist.isValidIndex(trackPosition));
        if (!audioTrack) {
            return;
        }

        // The menu item id is set to the track position in every add call below, which is how
        // onContextItemSelected learns the index.
        AudioItem audioItem = this.playlist.getItem(trackPosition);

        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
        if (audioItem != null) {
            // Only a real item gets the track-info entry and its title as header.
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices whose TelephonyManager reports a phone type, or when
        // no TelephonyManager is available.
        if (this.ringtoneEnabled && this.isPhoneCapable()) {
            menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        // The download entries follow the row's cache record, so they wait for the bound cache
        // service.
        if (audioItem != null && this.cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // A URI unknown to the cache uses CacheItem.empty(). A downloaded item offers delete
            // (19), a queued or downloading one offers cancel (13), and any other state offers
            // download-and-play (11) and download-only (12).
            CacheItem cacheItem = this.cacheService.isDownloaded(audioItem.uri) ? this.cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
            if (cacheItem.downloaded) {
                menu.add(19, trackPosition, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, trackPosition, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, trackPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackPosition, 0, R.string.audio_context_menu_download);
            }
        }

        // Added last, so share appears below the download entries.
        if (this.shareEnabled) {
            menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
        }
    }
    // endregion

    // region onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the track position chosen in buildContextMenu, not a resource id.
        int itemIndex = item.getItemId();

        // An id of -1 is passed straight to the superclass.
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;

            switch (groupId) {
            case 1:
                // Ringtone, notification and alarm share one chain. Without write-settings access
                // the system settings page is opened first; onActivityResult then continues with
                // requestStoragePermission, which calls setRingtone once storage access is
                // granted.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemIndex);
                    } else {
                        this.requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemIndex);
                    } else {
                        this.requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemIndex);
                    } else {
                        this.requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4:
                // Builds the same text as the toolbar share but for the selected row, with the app
                // name as fallback when the row yields no text.
                if (this.shareEnabled) {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = this.buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppUtils.getAppName(this, this.appNameRes);
                                shareText = this.getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    // The chooser starts only when an intent was built; error paths show a toast
                    // instead.
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track, then play it.
                if (this.playlist != null) {
                    // Download-and-play: the play request is wrapped in a PendingIntent and handed
                    // to the cache service, which fires it after the download.
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents are matched by request code and Intent.filterEquals,
                        // which ignores extras. A fresh id per request keeps earlier play intents
                        // with other track indices from being reused.
                        final int requestIntentId = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // Create an Intent to play the audio item after playlist ready.
                        Intent playIntent = new Intent("com.quavanor.dangdutkoplo.audio.action.PLAY", null, Audio496276.this, AudioService.class);
                        // Carries the row index, player type 0, the playlist id, the manager's
                        // action prefix and the title, so the service can play this row later
                        // without this activity.
                        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_ID", currentPlaylist.id);

                        // The manager's action prefix travels with the play request.
                        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio496276_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavanor.dangdutkoplo.extra.TITLE", title);
                        }

                        // Set up the playlist continuation Intent.
                        final Intent loadIntent = Audio496276_PlaylistManager.createLoadIntent(this, "Audio496276_playlist.json");
                        // The load intent for the saved JSON file travels inside the play intent
                        // as its own PendingIntent with another fresh request code.
                        playIntent.putExtra("com.quavanor.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestIntentId, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service gets a direct call. Otherwise the DOWNLOAD
                            // action is started with the URI, auto-play and the pending play
                            // intent as extras.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(cacheIntent);
                            }

                            // The event name and title are computed after the download request.
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Shown when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only.
                if (this.playlist != null) {
                    // Download without playing. It takes the same direct-call or intent route as
                    // group 11 but sets no auto-play intent.
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for this
                // group.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row like a tap on it.
            case 14:
            case 15:
                this.playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service plays this playlist and the selected row is
                // its current track. Otherwise the selection does nothing.
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);

                        Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pause);
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only for the current track of this playlist
                // in the service.
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);

                        Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stop);
                    }
                }
                break;
            case 18:
                // Restart from the beginning. The current row is also seeked to 0 in the player,
                // while any other row only has its stored playback position reset, which needs the
                // cache service. Rows are redrawn when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean adjustedPosition = false;
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemIndex), 0);
                        }

                        adjustedPosition = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(itemIndex), 0);
                        adjustedPosition = true;
                    }

                    if (adjustedPosition) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (this.playlist != null) {
                    // Deletes the cached file, directly through the bound service or by starting
                    // the DELETE action with the URI.
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.quavanor.dangdutkoplo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Must be set before showDialog, because onPrepareDialog reads pendingItem
                        // to decide which info task to start.
                        this.pendingItem = audioItem;
                        this.showDialog(DIALOG_ID_GETTING_INFO);
                    }
                }
                break;
            // Unknown groups go to the superclass. Every known group returns true even when its
            // guard skipped the action.
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }
    // endregion

    // region requestStoragePermission
    private void requestStoragePermission(int ringtoneType, int index) {
        // pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and also
        // serves as the permission request code. pendingTrackIndex holds the track index.
        this.pendingRequestCode = ringtoneType;
        // Recording both values before any dialog lets the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult finish the request later.
        this.pendingTrackIndex = index;

        // The external-storage write permission is checked before each ringtone request; only the
        // granted branch sets the sound immediately.
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // The rationale is requested when the user has denied the permission before without
            // choosing not to be asked again; in that case an explanation dialog runs first.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending type 1, 2 or 3, so
                            // onRequestPermissionsResult can map it back to a RingtoneManager
                            // type.
                            ActivityCompat.requestPermissions(Audio496276.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio496276.this.pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancelling just means don't set the ringtone, etc.
                            Audio496276.this.pendingRequestCode = -1;
                            // Declining clears both values, so a later permission result or
                            // settings return has nothing to act on.
                            Audio496276.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling just means don't set the ringtone, etc.
                        Audio496276.this.pendingRequestCode = -1;
                        // Dismissing the dialog without a button clears the request in the same
                        // way as No.
                        Audio496276.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission instead.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        } else {
            // Permission already granted: the sound is set at once. Example: group 2 maps to
            // TYPE_NOTIFICATION. Any other value sets nothing.
            switch (ringtoneType) {
            case 1:
                this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // Cleared after a direct set, because no asynchronous step follows.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    // endregion

    // region showPermissionDialog
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // Yes and No both go to the same click listener, which tells them apart by the which
        // argument. Back or touching outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }
    // endregion

    // region onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // grantResults can be empty when the request was interrupted, so the length is checked
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            // Codes other than 1 to 3 belong to other requests and are passed on.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared on every result, granted or not, since the request code has served its purpose.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    // endregion

    // region requestWriteSettings
    private void requestWriteSettings(int ringtoneType, int index) {
        // Stored before the dialog, because the settings screen returns through onActivityResult
        // with code 50.
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system page where this package can be given permission to change
                    // system settings.
                    Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionsIntent.setData(Uri.parse("package:com.quavanor.dangdutkoplo"));
                    // Code 50 is the only request code onActivityResult handles itself.
                    Audio496276.this.startActivityForResult(permissionsIntent, 50); // this goes to onActivityResult
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancelling just means don't set the ringtone, etc.
                    Audio496276.this.pendingRequestCode = -1;
                    // Declining clears the pending request, so nothing continues later.
                    Audio496276.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling just means don't set the ringtone, etc.
                Audio496276.this.pendingRequestCode = -1;
                // Dismissing the dialog is treated like No.
                Audio496276.this.pendingTrackIndex = -1;
            }
        });

    }
    // endregion

    // region canWriteSettings
    private boolean canWriteSettings() {
        // Starts as true because before Android 6.0 (API 23) this access is granted at install
        // time, so only newer devices need the runtime check.
        boolean canWrite = true;

        // Validate permissions for Android 6.0 Marshmallow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    // endregion

    // region track info
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing both first means the progress dialog's cancel listener no longer finds a task
        // to cancel once results have arrived.
        this.pendingTask = null;
        this.pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            // Posted to the main-thread handler because this method is the callback target of the
            // info tasks and touches dialogs and fields.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // creates a new one and onPrepareDialog starts a fresh task.
                    Audio496276.this.removeDialog(DIALOG_ID_GETTING_INFO);

                    // The empty marker is compared by reference, so only that exact instance
                    // counts as no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Radio X" with song title "Live Set" gives "Radio X",
                            // two line separators, then "Live Set". An empty song title leaves
                            // just the item title.
                            Audio496276.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            Audio496276.this.trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online.
                        String status = Audio496276.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = Audio496276.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

                        String peakListeners = Audio496276.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = Audio496276.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = Audio496276.this.getString(R.string.metadata_bitrate, info.bitrate);
                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        Audio496276.this.trackInfoShoutcast = status + sep + listeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
                    } else {
                        Audio496276.this.trackInfoTitle = item.title;
                        Audio496276.this.trackInfoShoutcast = "";
                    }

                    // Tag fields are cleared, so onPrepareDialog hides the artist, album and year
                    // sections for this item.
                    Audio496276.this.trackInfoArtist = "";
                    Audio496276.this.trackInfoAlbum = "";
                    Audio496276.this.trackInfoYear = "";
                    Audio496276.this.trackInfoDescription = item.description;
                    // A new track starts the description at the top.
                    Audio496276.this.trackInfoScrollY = 0;

                    Audio496276.this.showingTrackInfo = true;
                    // The dialog content comes from the fields set above, which onPrepareDialog
                    // reads.
                    Audio496276.this.showDialog(DIALOG_TRACK_INFO);
                    Audio496276.this.isDifferentUrl(item.uri);
                }
            });
        }
    }

    /**
     * Used to skip the stream query for a live stream whose URI equals lastBadUrl.
     */
    private boolean isDifferentUrl(String uri) {
        // A null argument is never different. Otherwise the argument is compared with the lastBadUrl
        // field, which is saved and restored with instance state.
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // The view is inflated each time the dialog is created and kept in trackInfoView,
            // because onPrepareDialog and onSaveInstanceState read it.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a closed dialog is not
                            // reopened after a rotation.
                            Audio496276.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio496276.this.showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        break;
        case DIALOG_ID_GETTING_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message = this.getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog aborts the fetch and discards the dialog, but only
            // when a task exists; otherwise it just closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio496276.this.pendingTask != null) {
                        Audio496276.this.pendingTask.cancel(true);

                        Audio496276.this.pendingTask = null;
                        Audio496276.this.pendingItem = null;

                        Audio496276.this.removeDialog(DIALOG_ID_GETTING_INFO);
                    }
                }
            });
        }
        break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Without the flag or the inflated view, the dialog keeps whatever it showed before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together,
                // based only on whether its text is non-empty. The same pattern repeats for album,
                // year, stream info and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out. An immediate scrollTo would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio496276.this.trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_INFO) {
            // Preparing the progress dialog is what starts the fetch. Live streams, assets and
            // remote files each use a different task type.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is only queried when its URI differs from lastBadUrl. Otherwise
                    // the dialog opens at once with empty stream info.
                    if (isDifferentUrl(item.uri)) {
                        // Stream info is queried only for a URI that differs from lastBadUrl; an
                        // equal URI opens the info dialog with empty stream info.
                        this.pendingItem = item;
                        // The listener gets this activity and the item, so it can call
                        // showTrackInfo with the result.
                        StreamInfoTask.MediaListener callback = new Audio496276MediaListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items are read for tags. Assets are opened through the
                    // AssetManager, and everything else is fetched by URI.
                    this.pendingItem = item;
                    TagCallback callback = new Audio496276TagListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.pendingTask = assetTask;
                        try {
                            // Use the playlist audio files path.
                            String relativePathAndFilename = item.uri;
                            // Example: folder "Audio496276/playlist_5" and uri "song.mp3" give
                            // "Audio496276/playlist_5/song.mp3". An empty or null folder uses the
                            // uri alone.
                            String audioFilesPath = this.playlist != null ? this.playlist.folder : "Audio496276/playlist_5";
                            String url;
                            if (audioFilesPath != null && !"".equals(audioFilesPath)) {
                                url = audioFilesPath + "/" + relativePathAndFilename;
                            } else {
                                url = relativePathAndFilename;
                            }

                            // openFd throws an IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor afd = this.getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            // On failure the pending state is cleared and
                            // Audio496276TrackInfoRunnable is posted for the item instead of a
                            // task.
                            e.printStackTrace();

                            this.pendingTask = null;
                            this.pendingItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Audio496276TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch. The removal is posted so it
                // runs after the current show call has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio496276.this.removeDialog(DIALOG_ID_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            // Returning from either granting or declining write settings permission.
            if (this.canWriteSettings()) {
                // Continues to the storage-permission step only when a request survived the trip
                // to the settings screen. Without settings access the request is dropped.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }

            break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    // endregion

    // region ringtone and storage support methods
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as capable. Only an explicit PHONE_TYPE_NONE disables the
        // ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: external storage, playlist, valid index, live stream, then phone
        // capability for the ringtone type. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot become a sound. The toast names the requested type
                        // through getRingtoneTypeName.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done by SetRingtoneService. It receives the item, the
                        // playlist folder used to locate asset files, and the RingtoneManager
                        // type, and it reports through the broadcasts SetRingtoneReceiver listens
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types used in this class are mapped; any other value
            // throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount or a missing card is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Example: title "Song", album "Album" and artist "Band" give "Song (Album, Band)". A year is
     * added after the last part with ", ", and the URI follows after a space when the item has a
     * public one. With no title, only the URI is used. The result is wrapped in
     * listening_to, or "" when there is nothing to wrap.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasDetails = false;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                if (album != null && album.length() > 0) {
                    hasDetails = true;
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasDetails = true;
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasDetails = true;
                }

                if (hasDetails) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        // Example: with only a year the title becomes "Song (1999)".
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

                nowPlayingText = title;
            } else {
                // An item with no title falls back to its URI, even when that URI is not public.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can detect it and use
        // the app-name fallback.
        nowPlayingText = nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }
    // endregion

    // region onClick
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and its current index, or index 0 when there is
            // no playlist, like playTrack but without rebinding.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    play.putExtra("com.quavanor.dangdutkoplo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    play.putExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                    this.startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next are sent to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing
                // plays.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.movePrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Local movement passes the MANUAL advance reason.
                    this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, so it flips from whatever is saved in
                // preferences.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: off -> one track -> all tracks -> off.
                switch (this.getRepeatMode()) {
                // Each step shows a toast describing the new mode.
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    // endregion

    // region refresh indicator
    private void startRefreshing() {
        // With a menu item present, the progress layout becomes its action view and the deferral
        // flag is cleared.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
            return;
        }

        // The menu is not ready yet; start once it is created.
        this.progressPending = true;
    }

    /**
     * A null action view brings back the item's normal icon.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressPending = false;
    }
    // endregion

    // region service connection bind and unbind methods
    private AudioService audioService;
    /**
     * Connection for the audio service. It adopts or supplies the playlist, runs pending auto-play
     * and triggers the cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service instance is taken from the binder's serviceRef, and later steps check
            // audioService for null before use.
            Audio496276.this.audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            Audio496276.this.serviceBound = true;
            // Updating here replaces the idle state that onStart showed before the connection
            // existed.
            Audio496276.this.updatePlaybackUi();

            // A track paused on this playlist makes the current-time text blink.
            if (Audio496276.this.audioService != null && Audio496276.this.isPlayingThisPlaylist() && Audio496276.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio496276.this.blinkTimer != null) {
                    Audio496276.this.blinkTimer.start();
                }
            }

            if (Audio496276.this.playlist != null && Audio496276.this.audioService != null) {
                Playlist sPlaylist = Audio496276.this.audioService.getPlaylist();
                // If the service already has a non-empty list with the same identity, the activity
                // adopts the service's instance so both share current index and state. If the
                // identity differs, the service's list is left alone.
                if (sPlaylist != null && sPlaylist.size() != 0) {
                    if (Audio496276.this.playlist.isSamePlaylist(sPlaylist)) {
                        Audio496276.this.playlist = sPlaylist;
                        Audio496276.this.audioService.retryCount = 0;
                        Audio496276.this.audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio496276.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is filled with this screen's list, so
                    // later play requests have tracks to resolve.
                    Audio496276.this.audioService.setPlaylist(Audio496276.this.playlist);
                    Audio496276.this.audioService.retryCount = 0;
                    Audio496276.this.audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack index wins over a start from track 0. Unlike
                // refreshAdapter, this path plays without checking the service state.
                if (Audio496276.this.autoPlayTrack >= 0) {
                    Audio496276.this.playTrack(Audio496276.this.autoPlayTrack);
                    Audio496276.this.autoPlayTrack = -1;
                    Audio496276.this.pendingAutoPlay = false;
                } else if (Audio496276.this.pendingAutoPlay) {
                    Audio496276.this.playTrack(0);
                    Audio496276.this.pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn from the effective modes once the service can also supply
            // them.
            Audio496276.this.updateShuffleIndicator(Audio496276.this.getShuffleMode());
            Audio496276.this.updateRepeatIndicator(Audio496276.this.getRepeatMode());
            // The sync runs only if the cache service is already connected; otherwise the cache
            // connection starts it.
            Audio496276.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The service reference stays until onDestroy.
            Audio496276.this.serviceBound = false;
        }
    };
    // endregion

    // region cache service connection bind and unbind methods
    private AudioCacheService cacheService;

    /**
     * Connection for the cache service. It selects the cache file, merges older data and triggers
     * the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Later steps call this service directly without a null check.
            Audio496276.this.cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            Audio496276.this.cacheServiceBound = true;

            // On every connect the shared cache file is chosen and this screen's old file is
            // merged into it.
            Audio496276.this.cacheService.changeFile("audio_cache.dat");
            // The per-screen file "Audio496276_cache.dat" is merged into the shared one and
            // removed.
            Audio496276.this.cacheService.mergeAndDelete("Audio496276_cache.dat");
            // Starts the sync if the audio service is also connected; otherwise the audio
            // connection starts it.
            Audio496276.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag stops further syncs until the service reconnects.
            Audio496276.this.cacheServiceBound = false;
            Audio496276.this.cacheApi = null;
        }
    };

    /**
     * Reconciles the rows with the cache once both services are bound.
     */
    private void startCacheSync() {
        // Whichever connection completes second starts the sync; the first call is skipped. Each
        // qualifying call creates a new task and overwrites the field.
        if (this.serviceBound && this.cacheServiceBound) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }
    // endregion

    // region updatePlaybackUi and related methods
    private void updatePlaybackUi() {
        // Two states follow: idle when no service is bound or it plays another playlist, and live
        // when it plays this playlist.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Idle state: seek bar disabled at 0, both times "0:00", title no_track, blinking
            // stopped, and rows redrawn.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayControls(false);

                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));

                this.hideBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);

                if (this.audioService.isTrackLoaded()) {
                    // The seek range equals the service's duration, in the same units as
                    // getCurrentPosition and TimeFormat.format.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was reset, nothing was shown, or it
                    // still shows the placeholder, so error texts or stream titles from broadcasts
                    // survive.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar and the text then show zero.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int totalDuration = this.audioService.getDuration();
                    if (totalDuration != -1) {
                        this.setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop, which re-posts itself only while
                        // playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. The time text follows
                        // the thumb in either case.
                        if (fromUser && Audio496276.this.audioService != null) {
                            if (Audio496276.this.isPlayingThisPlaylist()) {
                                Audio496276.this.audioService.seekTo(progress);
                            }

                            Audio496276.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // updatePlayControls also requires that this playlist be playing.
                this.updatePlayControls(this.audioService.isPlaying());
            }
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max-age extra
        // accompanies the request.
        Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.action.LOAD", null, this, Audio496276_PlaylistManager.class);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496276_playlist.json");
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.action.SAVE", null, this, Audio496276_PlaylistManager.class);
        intent.putExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio496276_playlist.json");

        // The manager reads the statically shared current playlist, so it must be set before the
        // service starts.
        Audio496276_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    /** Hands the loaded playlist to the audio service, keeping its current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service and a new list. Without a service playlist, the new list
        // is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist sPlaylist = this.audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this.playlist itself, only the player state is
                // copied. A different object must be the same playlist, or the method returns
                // without touching the service.
                if (!sPlaylist.isSameInstance(this.playlist)) {
                    if (!sPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item still equals the current
                    // item. Otherwise the current item is searched in the new list, first by item
                    // and then by URI. Example: index 4 no longer matches, and the item is found
                    // at 6, which becomes current.
                    int sPos = sPlaylist.getCurrentIndex();
                    if (sPos == -1 || !AudioItem.areSameTracks(sPlaylist.getItem(sPos), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            sPos = newPlaylist.indexOfItem(audioItem);
                            if (sPos == -1) {
                                sPos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            sPos = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(sPos)) {
                        newPlaylist.setCurrentIndex(sPos);
                    }
                }

                // The new list takes the service's playback state, so rows render paused or
                // playing correctly.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False while the cache service is unbound or the name is empty. Otherwise the service's
        // path for the name is checked on disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private void updatePlayControls(boolean playing) {
        // Playing counts only for this playlist, so another screen's playback shows the play
        // button here. Exactly one of the two buttons is visible after the call.
        playing = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle on uses the primary colour and keeps the current drawable. Off and any other
            // mode use the default shuffle icon in the secondary colour.
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // OFF uses the plain icon in the secondary colour. ALL_TRACKS uses the plain icon in
            // the primary colour, and ONE_TRACK switches to the repeat-one icon in the primary
            // colour.
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            case ONE_TRACK:
                {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick taps on the indicators replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view lazily on first use and skip quietly when the layout
     * lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when no view exists, so it can still be saved and restored.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void hideBlink() {
        // Stops blinking and leaves the time visible. It does nothing until the time view has been
        // looked up at least once.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // endregion

    // region classes
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the service's state, position, now-playing text and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves this UI untouched.
            if (!Audio496276.this.isPlayingThisPlaylist()) {
                return;
            }

            // Audio service broadcasts.
            if ("com.quavanor.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with PlaybackState.valueOf and must be one of its
                // constant names.
                String stateName = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.quavanor.dangdutkoplo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Paused: the play button returns and the current time starts blinking.
                case Paused:
                    Audio496276.this.updatePlayControls(false);
                    if (Audio496276.this.blinkTimer != null) {
                        Audio496276.this.blinkTimer.start();
                    }
                    break;
                // Preparing: the new title is shown, the pause button appears and the time resets
                // before playback begins.
                case Preparing:
                    if (Audio496276.this.audioService != null) {
                        Audio496276.this.setTrackTitle(Audio496276.this.audioService.getNowPlayingText());
                    }

                    Audio496276.this.updatePlayControls(true);
                    Audio496276.this.hideBlink();
                    if (Audio496276.this.seekBar != null) {
                        Audio496276.this.seekBar.setProgress(0);
                    }

                    Audio496276.this.setCurrentTimeText("0:00");
                    break;
                // Playing runs the full refresh, which also restarts the progress loop.
                case Playing:
                    Audio496276.this.updatePlaybackUi();
                    Audio496276.this.updatePlayControls(true);
                    Audio496276.this.hideBlink();
                    break;
                // Stopped: the seek bar is looked up again if needed because onStop may have
                // nulled it. The title is blanked unless it already shows the placeholder.
                case Stopped:
                    if (Audio496276.this.seekBar == null) {
                        Audio496276.this.seekBar = (SeekBar) Audio496276.this.findViewById(R.id.seekbar);
                    }

                    if (Audio496276.this.seekBar != null) {
                        Audio496276.this.seekBar.setProgress(0);
                    }

                    Audio496276.this.setCurrentTimeText("0:00");
                    Audio496276.this.updatePlayControls(false);
                    Audio496276.this.hideBlink();

                    if (Audio496276.this.statusText != null && !Audio496276.this.statusText.equals(Audio496276.this.getString(R.string.no_track))) {
                        Audio496276.this.setTrackTitle("");
                    }

                    break;
                default:
                    break;
                }

                // After any state change the rows are redrawn.
                RecyclerView.Adapter adapter = Audio496276.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quavanor.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not available.
                if (Audio496276.this.seekBar != null) {
                    int position = intent.getIntExtra("com.quavanor.dangdutkoplo.extra.SEEK_POSITION", 0);
                    Audio496276.this.seekBar.setProgress(position);
                    Audio496276.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.quavanor.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a real text is
                // blanked instead, unless the title currently shows the placeholder.
                String title = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = Audio496276.this.getString(R.string.no_track);
                } else if (Audio496276.this.audioService != null && Audio496276.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio496276.this.statusText != null && !Audio496276.this.statusText.equals(Audio496276.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }

                Audio496276.this.setTrackTitle(title);
            } else if ("com.quavanor.dangdutkoplo.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line and stay there until a later update replaces
                // them.
                String errorMessage = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio496276.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Registered in onStart for the ringtone success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SetRingtoneService broadcasts.
            if ("com.quavanor.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavanor.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's load, expand and error replies.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PlaylistManager broadcasts.
            if ("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it is bound and either has no playlist or has
                // the same one. This is judged against the list shown before replacement, so
                // another screen's playback is not replaced.
                boolean updateService = true;
                if (Audio496276.this.audioService == null
                        || Audio496276.this.audioService.getPlaylist() != null && !Audio496276.this.audioService.getPlaylist().isSamePlaylist(Audio496276.this.playlist)) {
                    updateService = false;
                }

                // Modes are read before replacing the playlist, so the user's current choices are
                // applied to the loaded list.
                RepeatMode repeatMode = Audio496276.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio496276.this.getShuffleMode();

                // The loaded list is the manager's statically shared current playlist. When it is
                // null, nothing changes.
                Playlist pm = Audio496276_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    Audio496276.this.playlist = pm;

                    Audio496276.this.playlist.repeatMode = repeatMode;
                    Audio496276.this.playlist.shuffleMode = shuffleMode;

                    // The service's current track is located in the new list before the adapter
                    // redraws.
                    Audio496276.this.syncServicePlaylist(Audio496276.this.playlist);

                    Audio496276.this.refreshAdapter();

                    Audio496276.this.updateShuffleIndicator(Audio496276.this.getShuffleMode());
                    Audio496276.this.updateRepeatIndicator(Audio496276.this.getRepeatMode());

                    // After loading, the list with the applied modes is handed back to the manager
                    // for saving.
                    Audio496276.this.savePlaylist();

                    if (updateService) {
                        Audio496276.this.audioService.setPlaylist(Audio496276.this.playlist);
                        Audio496276.this.audioService.retryCount = 0;
                    }

                    // The title, seek bar and buttons are refreshed for the newly installed list.
                    Audio496276.this.updatePlaybackUi();

                    // A track paused on this playlist resumes the blinking time, as in
                    // onServiceConnected.
                    if (Audio496276.this.audioService != null && Audio496276.this.isPlayingThisPlaylist()
                            && Audio496276.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio496276.this.blinkTimer != null) {
                            Audio496276.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list makes the manager build a new one from the
                // resources.
                Audio496276.this.expandPlaylist();
            } else if ("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio496276.this.audioService == null
                        || Audio496276.this.audioService.getPlaylist() != null && !Audio496276.this.audioService.getPlaylist().isSamePlaylist(Audio496276.this.playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = Audio496276.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio496276.this.getShuffleMode();

                Playlist pm = Audio496276_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    Audio496276.this.playlist = pm;

                    Audio496276.this.playlist.repeatMode = repeatMode;
                    Audio496276.this.playlist.shuffleMode = shuffleMode;

                    Audio496276.this.syncServicePlaylist(Audio496276.this.playlist);

                    Audio496276.this.refreshAdapter();

                    Audio496276.this.updateShuffleIndicator(Audio496276.this.getShuffleMode());
                    Audio496276.this.updateRepeatIndicator(Audio496276.this.getRepeatMode());

                    if (updateService) {
                        Audio496276.this.audioService.setPlaylist(Audio496276.this.playlist);
                        Audio496276.this.audioService.retryCount = 0;
                    }
                }

                Audio496276.this.stopRefreshing();
            } else if ("com.quavanor.dangdutkoplo.Audio496276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavanor.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio496276.this.stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered nowhere in the code shown here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * owner must be set before execute. doInBackground reads the owner's playlist and both
     * services from the worker thread, and onPostExecute redraws rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio496276 owner;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            // The playlist is read from the owner once; the later loops read the owner's field
            // directly.
            Playlist playlist = this.owner.playlist;
            if (playlist != null && this.owner.cacheService != null) {
                // Both preferences are read once per run and apply to every row.
                boolean enableCache = CachePrefs.isCacheEnabled();
                boolean enableAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if (this.owner.audioService != null) {
                    // For another screen's playlist the current item is AudioItem.empty(), so no
                    // row here counts as current.
                    boolean playingPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem current = playingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.owner.playlist.size();
                    // The loop checks isCancelled between rows, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(current);
                        // Only URIs the cache service reports as downloaded are reconciled with
                        // the files.
                        if (this.owner.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                            // A row marked downloaded loses the mark when caching is off or its
                            // file is gone.
                            if (cacheItem.downloaded) {
                                if (!(enableCache && this.owner.isCachedFilePresent(cacheItem.filePath))) {
                                    this.owner.cacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableCache && this.owner.isCachedFilePresent(cacheItem.filePath)) {
                                    this.owner.cacheService.setFlagged(uri, true);
                                } else {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued rows are queued again, except live
                            // streams and rows that cannot be downloaded.
                            if (enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.owner.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row mirrors the player: STREAMING or PLAYING while playing,
                        // PAUSED when paused. A stopped player leaves the row unchanged and does
                        // not count as a change.
                        if (playingPlaylist && isCurrentItem) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!this.owner.audioService.isPaused()) {
                                    continue;
                                }

                                this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the downloaded marks and file presence are
                    // reconciled. Playback statuses are left alone.
                    int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (this.owner.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (enableCache && this.owner.isCachedFilePresent(cacheItem.filePath)) {
                                    // A marked row whose file exists with caching on needs no
                                    // change and is skipped.
                                    continue;
                                }

                                this.owner.cacheService.setFlagged(uri, false);
                            } else {
                                // Unmarked rows in any state other than DOWNLOADED are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (enableCache && this.owner.isCachedFilePresent(cacheItem.filePath)) {
                                    this.owner.cacheService.setFlagged(uri, true);
                                } else {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }

            // True when at least one row changed, so onPostExecute redraws only then.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run or one without changes does not touch the adapter.
            if (!this.isCancelled() && changed) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    // endregion

    // region blink and progress
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick flips the current-time text between visible and invisible. hideBlink
                // stops the timer and forces the text visible.
                @Override
                public void run() {
                    if (Audio496276.this.currentTimeView != null) {
                        if (Audio496276.this.blinkVisible) {
                            Audio496276.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audio496276.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        Audio496276.this.blinkVisible = !Audio496276.this.blinkVisible;
                    }
                }
            }
            );
    /**
     * Starts false, so the first tick shows the text and the next one hides it.
     */
    private boolean blinkVisible = false;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs a bound service and a seek bar. Otherwise it ends without re-posting.
            if (Audio496276.this.audioService != null) {
                if (Audio496276.this.seekBar != null) {
                    int position = Audio496276.this.audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar, and ProgressBar clamps it to its
                    // minimum of 0. The text then shows "0:00".
                    if (position != -1) {
                        Audio496276.this.seekBar.setProgress(position);
                        Audio496276.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio496276.this.seekBar.setProgress(position);
                        Audio496276.this.setCurrentTimeText("0:00");
                    }

                    // The loop re-posts itself every 1000 ms while playing and ends on pause or
                    // stop. updatePlaybackUi starts it again.
                    if (Audio496276.this.audioService.isPlaying()) {
                        Audio496276.this.seekBar.postDelayed(Audio496276.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // endregion
}
