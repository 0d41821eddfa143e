/*
 * Runs everything on the main thread: MediaPlayer callbacks, the position updater and playlist
 * handovers from worker threads all arrive through the main looper. A PLAY for a playlist the
 * service does not hold records a pending start and fires the caller's load intent; the manager's
 * onPlaylistLoaded then starts it. play() builds a fresh MediaPlayer for each track and reads from
 * an asset, a cached download or the network; onPrepared starts playback. setState passes each
 * state on to the playlist, to the cache's item status and to a broadcast. The cache service stays
 * bound from onCreate until onDestroy.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer, one track at a time, and reports every change
 * through local broadcasts. The screens bind it for its state and start it with the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.ralsator.sourateyasinraadalkurdi.audio.action.START";
    private static final String ACTION_PLAY = "com.ralsator.sourateyasinraadalkurdi.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralsator.sourateyasinraadalkurdi.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralsator.sourateyasinraadalkurdi.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ralsator.sourateyasinraadalkurdi.audio.action.NEXT";
    private static final String ACTION_PREV = "com.ralsator.sourateyasinraadalkurdi.audio.action.PREV";

    private static final String BROADCAST_STATE_CHANGED = "com.ralsator.sourateyasinraadalkurdi.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ralsator.sourateyasinraadalkurdi.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralsator.sourateyasinraadalkurdi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ralsator.sourateyasinraadalkurdi.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinraadalkurdi.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.ralsator.sourateyasinraadalkurdi.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralsator.sourateyasinraadalkurdi.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.ralsator.sourateyasinraadalkurdi.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.ralsator.sourateyasinraadalkurdi.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralsator.sourateyasinraadalkurdi.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ralsator.sourateyasinraadalkurdi.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.ralsator.sourateyasinraadalkurdi.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.ralsator.sourateyasinraadalkurdi.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.ralsator.sourateyasinraadalkurdi.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralsator.sourateyasinraadalkurdi.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsator.sourateyasinraadalkurdi.extra.ERROR_MESSAGE";

    /**
     * While a track plays, its position is broadcast once a second.
     */
    private static final int POSITION_INTERVAL_MILLISECS = 1000;

    /**
     * The running instance, so the playlist managers' worker threads can hand a loaded playlist
     * over through the static onPlaylistLoaded / onPlaylistExpanded.
     */
    private static volatile AudioService instance;

    /** Who started the playback: 0 the audio screen, 2 the episode screen. */
    public int playerType;
    /** Where a pending start begins once its playlist arrives. */
    public int startIndex;
    /**
     * Stays -1 until play() picks a first track.
     */
    public int currentTrackIndex = -1;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * Uses the main looper, so handovers from worker threads and position updates all run on the
     * main thread.
     */
    private Handler handler;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; the getters and seekTo touch the player only while
     * it is true.
     */
    private boolean prepared;
    /**
     * Milliseconds to seek to once the player is prepared; 0 means the start of the track.
     */
    private int seekOnPrepared;
    private State state = State.Stopped;
    /**
     * Replaced by a handed-over playlist or by setPlaylist; play() takes tracks only from it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /** True when the current track plays from its downloaded copy in the cache. */
    private boolean playingCachedFile;
    private AudioCacheService audioCacheService;
    /** True while a PLAY waits for its playlist to be loaded. */
    private boolean pendingStart;
    /**
     * While this is null, any non-empty playlist that arrives satisfies a pending start.
     */
    private String pendingPlaylistId;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the state leaves Playing the task stops rescheduling itself; setState posts it
            // again on the next Playing.
            if (state == State.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A host that gives no binder leaves the cache unused: every track streams.
            audioCacheService = service != null ? ((ServiceBinder<AudioCacheService>) service).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later tracks stream from their URIs.
            audioCacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Called on a playlist manager's worker thread. A PLAY waiting for this playlist starts now, at
     * startIndex.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The field is read once, since the service may be destroyed on the main thread while this
        // runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Hands over to the main thread, where play() and all player state live.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.startPending(loaded);
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with the expanded playlist; a PLAY waiting for
     * it starts as for a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void startPending(Playlist loaded) {
        // A playlist with no tracks has nothing to start: the start waits on.
        if (pendingStart && loaded.size() > 0 && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id))) {
            // Cleared first, so a second handover of the same playlist does not restart playback.
            pendingStart = false;
            playlist = loaded;
            // Always plays from the start of the track, because a pending start carries no seek.
            play(startIndex, 0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Set before binding, so any playlist handed over from now on reaches this instance.
        instance = this;
        // The cache tells which tracks have a downloaded copy to play instead of the network.
        bindService(new Intent("com.ralsator.sourateyasinraadalkurdi.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra keeps the current player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no id, or with the held playlist's id, skips loading and plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded and start when the manager hands it over.
                pendingPlaylistId = playlistId;
                // Example: a PLAY for "b" at index 3 while "a" is held stores 3 and waits;
                // startPending later plays index 3 of "b".
                startIndex = index;
                pendingStart = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    broadcastNowPlayingText(title);
                }
                // Without a load intent, the start waits for a playlist handed over some other
                // way.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Cleared so that a later, unrelated load does not start playback.
                        pendingStart = false;
                        broadcastError(e.toString());
                    }
                }
            } else {
                // Only this branch honours EXTRA_SEEK_TO.
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while preparing or stopped does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                // The position updater stops once the state leaves Playing, so this one broadcast
                // shows where playback paused.
                broadcastPosition(getCurrentPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports no next track, nothing changes.
            if (playlist != null && playlist.advance(Playlist.PlaybackSource.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREV.equals(action)) {
            // PREV works the same way: previous decides, and a false result changes nothing.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_START.equals(action)) {
            // START only records who started the service; nothing plays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Pairs with the bindService call in onCreate.
        unbindService(cacheConnection);
        // A newer instance may already have replaced the static reference; that reference is left
        // alone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the track at index, or resumes it when it is the one paused. seekTo is in
     * milliseconds; 0 plays from the start.
     */
    private void play(int index, int seekTo) {
        // An index outside the playlist is ignored, with no broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Example: paused at index 2, a PLAY for index 2 with the same item resumes where it
        // stopped, or at seekTo. A PLAY for index 3, or for a replaced item at index 2, loads the
        // track afresh.
        if (state == State.Paused && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released first, so its late callbacks cannot reach the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        // Applied in onPrepared, because a player that is still preparing cannot seek.
        seekOnPrepared = seekTo;
        // Screens hear of the new index and title before the Preparing state.
        broadcastTrackChanged(index);
        broadcastNowPlayingText(item.title);
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for each track; only the cache branch below sets it.
        playingCachedFile = false;
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder when it has one.
                String path = item.uri;
                // Example: folder "audio" and uri "01.mp3" open the asset "audio/01.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + '/' + path;
                }
                // openFd works only for an asset stored uncompressed; otherwise it throws an
                // IOException, which is caught below.
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so it may be closed right
                // after setDataSource.
                afd.close();
            } else if (audioCacheService != null && audioCacheService.hasFile(item.uri)) {
                // Marks the track as played from disk, which isStreaming and the cache status
                // read.
                playingCachedFile = true;
                player.setDataSource(audioCacheService.getFilePath(item.uri));
            } else {
                // Uses the uri as given: a URL for a remote track, a path for a local file.
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the main looper.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalStateException and IllegalArgumentException that
            // setDataSource can throw.
            fail(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Ends the started service; while screens stay bound it keeps running for them.
        stopSelf();
    }

    /**
     * Unlike stop, leaves the service running, so a screen can start another track.
     */
    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : "", message));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // With prepared false, position and duration report -1 until the next onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start, so playback begins at the stored position.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(State.Playing);
    }

    /** At the end of a track the playlist's modes choose: the same again, the next one, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance picks no next track, stop releases the player and ends the service.
        if (playlist != null && playlist.advance(Playlist.PlaybackSource.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so that whoever holds it can read it.
            playlist.playState = newState;
        }
        // The cache keeps the current track's playback status for the screens that show it.
        if (audioCacheService != null && currentItem != null && newState != State.Preparing) {
            // Example: Paused gives PAUSED and Stopped gives STOPPED. Playing a remote track not
            // from the cache gives STREAMING, and any other Playing gives PLAYING. Preparing
            // leaves the status as it was.
            audioCacheService.setItemStatus(currentItem.uri, newState == State.Paused ? CacheItem.Status.PAUSED
                    : newState == State.Stopped ? CacheItem.Status.STOPPED
                    : isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
        if (newState == State.Playing) {
            // Removing before posting keeps a single updater scheduled when Playing is set twice.
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLISECS);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is null before the first track; AudioItem is Parcelable, so it travels in
        // the extra.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // null when no track has been picked.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager requires every category of the intent to match, so each receiver's
        // filter must list DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playing track, if any, goes on; the next PLAY picks its track from this playlist. */
    public void setPlaylist(Playlist playlist) {
        // Not checked against currentTrackIndex, which may then point at a different item; play()
        // compares items before it resumes.
        this.playlist = playlist;
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    /** An active playlist is the one to play: no start waits for another to load. */
    public void setPlaylistActive(boolean active) {
        // Active means no pending start; inactive leaves a start waiting for the next handover.
        setPendingStart(!active);
    }

    public State getState() {
        return state;
    }

    /** The current track, or an empty placeholder before the first one: callers read its uri. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title, or the no-track text. */
    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Milliseconds into the track; -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Guarded because the player is null or not ready outside the prepared span.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds; -1 when unknown (no track prepared). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            // Kept for the track now preparing; play() overwrites it when it starts a new track.
            seekOnPrepared = position;
        }
        // The requested position goes out at once, before the seek completes.
        broadcastPosition(position);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        // A remote track played from its cached copy counts as local, not streaming.
        return currentItem != null && currentItem.isRemote() && !playingCachedFile;
    }

    public boolean isPlayingLocally() {
        return currentItem != null && !isStreaming();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist, the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults apply: repeat off and sequential order.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
