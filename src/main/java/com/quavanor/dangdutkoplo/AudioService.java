/*
 * Keeps one MediaPlayer and a playback state that moves Stopped, Preparing, Playing, Paused. Start
 * commands and the player's callbacks both run on the main thread, and every state change goes
 * through setState, which mirrors it into the playlist and broadcasts it. A PLAY for another
 * playlist waits in pendingPlaylistId until a playlist manager calls onPlaylistLoaded. Bound
 * screens read state through the getters.
 */
package com.quavanor.dangdutkoplo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens start it with the actions below
 * and bind to it; it reports every change as a local broadcast. Assets are played from the APK,
 * downloaded tracks from the cache, everything else is streamed from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.quavanor.dangdutkoplo.audio.action.";
    private static final String EXTRA_PREFIX = "com.quavanor.dangdutkoplo.extra.";
    private static final String BROADCAST_PREFIX = "com.quavanor.dangdutkoplo.broadcast.";
    /** How often a stream that was playing is prepared again after the player lost it. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the managers' callbacks. */
    private static volatile AudioService instance;

    /** Retries of the current stream so far; the screens reset it for each new choice. */
    public int retryCount;

    /**
     * On the main looper, so work posted from a manager's worker thread runs in turn with the
     * commands and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate and released in onDestroy; between tracks it is reused through reset.
     */
    private MediaPlayer player;
    /**
     * Written on the main thread; volatile so readers on other threads see the latest value.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile String nowPlayingText;
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Kept when a PLAY lacks the extra, and sent with every STATE_CHANGED.
     */
    private int playerType;
    /** Set once a stream plays, so losing it later prepares it again instead of failing. */
    private boolean autoResume;
    /** A PLAY for a playlist the service doesn't hold waits here until onPlaylistLoaded brings it. */
    private String pendingPlaylistId;
    /**
     * The row to play once the awaited playlist arrives.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Set only after the player is ready, so onPlaylistLoaded never reaches a half-built
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so onPlaylistLoaded stops posting, and posted work is dropped before the
        // player is released.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        final String action = intent != null ? intent.getAction() : null;
        final Playlist list = playlist;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Without TRACK_INDEX this is the list's current row, or 0 when there is no list.
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", list != null ? list.getCurrentIndex() : 0);
            // A PLAY without a playlist id, or with the current list's id, plays straight away.
            if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
                // Never plays the row of another list: the list is loaded first.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        // With no load intent the PLAY still waits, until a list with that id
                        // comes through onPlaylistLoaded.
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                // Clearing it means a late load from an earlier PLAY no longer replaces the list.
                pendingPlaylistId = null;
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When moveNext returns false, the current track is left as it is.
            if (list != null && list.moveNext(Playlist.AdvanceReason.MANUAL)) {
                prepare(list.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            // An empty list ignores PREVIOUS.
            if (list != null && list.size() > 0) {
                list.movePrevious();
                prepare(list.getCurrentItem());
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the row at index (the current row, or the first, when index is not one). A paused
     * track resumes; a track already playing or preparing is left alone.
     */
    private void play(int index) {
        final Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        list.setCurrentIndex(index);
        // When the row set above is not valid, row 0 plays instead.
        if (!list.isValidIndex(list.getCurrentIndex())) {
            list.setCurrentIndex(0);
        }
        final AudioItem item = list.getCurrentItem();
        // Items match by uri, so the same track chosen again resumes rather than restarting.
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // reset returns the player to its idle state, where setDataSource is allowed.
        player.reset();
        currentItem = item;
        nowPlayingText = item.title;
        // Set again below only when the track is neither an asset nor a downloaded file.
        streaming = false;
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder "pop" and uri "a.mp3" open "pop/a.mp3"; with no folder, "a.mp3"
                // is opened.
                final AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned.
                    fd.close();
                }
            } else {
                // Only the map registered as "audio_cache.dat" is used; with no such map every
                // remote track is streamed.
                final AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                if (cache != null && cache.hasLocalFile(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Preparing and the track change are broadcast before prepareAsync, so screens know of
        // them before onPrepared can run.
        setState(PlaybackState.Preparing);
        broadcast(newBroadcast("TRACK_CHANGED"));
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        player.prepareAsync();
    }

    private void stop() {
        // reset also abandons a prepare in progress, so its onPrepared will not come.
        player.reset();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops and tells the screens the track could not be played.
     */
    private void fail() {
        stop();
        broadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_find_track_file)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Only a prepared stream allows the retries in onError.
        autoResume = streaming;
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat mode decides what follows: the same track, the next, the first again,
     * or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        final Playlist list = playlist;
        // COMPLETED lets the list apply its repeat mode; with no list, playback stops.
        if (list != null && list.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            prepare(list.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: with MAX_RETRIES 3, errors at retryCount 0, 1 and 2 prepare the stream again,
        // and the fourth fails. retryCount is never reset here.
        if (streaming && autoResume && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        final Playlist list = playlist;
        if (list != null) {
            // The playlist carries the state too, so its holders see it without the service.
            list.playerState = newState;
        }
        broadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private static Intent newBroadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called by a playlist manager on its worker thread with the list it loaded, or null. A PLAY
     * waiting for that list plays it on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // A null list, or no running service, is ignored.
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list that a PLAY is waiting for is taken, and it inherits the
                    // service's repeat mode.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        loaded.repeatMode = service.repeatMode;
                        service.playlist = loaded;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the list as it was before expanding.
     * Playback goes on: the screen hands the expanded list over itself through setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track is in the player, so its position and duration are known.
     */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 while Stopped or Preparing, when the player has no prepared track to ask.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (isTrackLoaded()) {
            // Seeks while nothing is loaded are dropped.
            player.seekTo(msec);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The item last handed to the player, whatever the playlist's index says now.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in the service as well, so a list loaded later through onPlaylistLoaded gets the
        // same mode.
        repeatMode = mode;
        final Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        // With no list, SEQUENTIAL is reported.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Lets a screen turn the stream retries in onError on or off.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Intents sent to onStartCommand must use these action strings.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
