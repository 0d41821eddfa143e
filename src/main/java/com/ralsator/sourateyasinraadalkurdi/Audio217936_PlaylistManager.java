/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, reporting
 * each outcome through local broadcasts and keeping a status in shared preferences that the static
 * query helpers read back. onHandleIntent dispatches by action: LOAD reads a stored playlist with
 * Playlist.PlaylistStorage, EXPAND builds a fuller playlist from string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is the shared state between these steps: the loaded and expanded broadcasts set
 * it, and EXPAND and SAVE read it, so they report an error unless a load, an expand or
 * setCurrentPlaylist has filled it first. CANCEL is handled in onStartCommand on the main thread
 * by setting flags that the worker checks once its current step returns.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217936_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the string that getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the audio part, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int before widening. It applies only
     * when a LOAD intent has no max-age extra, and createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Names the preferences file in which setStatus stores the enum name under PREFERENCE_STATUS.
     */
    private static final String PREFERENCES_KEY = "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives the service instance, which an IntentService destroys once its queue
     * is empty; the instance fields below start over on each new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Held in a field so that a cancel or onDestroy can reach the storage in use; each load or
     * save replaces it.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when no status has been stored. The stored text is always an enum name
     * written by saveStatus, which Enum.valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the service, and they report whatever the last setStatus wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.ralsator.sourateyasinraadalkurdi.Audio217936.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age test in loadPlaylist, because that test only runs when
     * maxAgeMillis > 0, so the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio217936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Pre-condition: action = LOAD
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the load finishes and passes the age test; otherwise it
        // returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the caller's
        // LOADING in place when the loader was cancelled or failed.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() == true || loader.hasFailed() == true) {
                    // do nothing
                } else {
                    long timestamp = loader.timestamp;
                    long age = now - timestamp;
                    // Example: with the default 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE. A negative age, meaning
                    // a timestamp after now, is treated as stale as well.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch sits ahead of IOException, its superclass, so a missing file reports
                // NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Carries the current status name so that receivers can tell which step failed; callers set
     * the status first. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio217936_PlaylistManager() {
        super("Audio217936_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio217936_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio217936_PlaylistManager.currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without touching storage.
     * Otherwise the status moves from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader while the save runs. onDestroy leaves a SAVING loader alone, so a
            // write in progress is not marked cancelled.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Keeps the field and the persisted copy in step, and every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; all callers run on the worker thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, which the broadcast helpers depend on.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, so a CANCEL takes effect at
        // once instead of waiting in the queue. It is still passed to super, and when the worker
        // dequeues it, it reaches the no-op branch.
        boolean cancelRequested = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancelRequested == true) {
            cancelled = true;
            // The worker reads loader.isCancelled and the cancelled flag after the load returns,
            // and marks the outcome CANCELLED_LOADING.
            if (loader != null)
                loader.state = Playlist.PlaylistStorage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when the service is not saving, but a running or pending
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() == true || loader.isPending() == true))
                loader.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; a LOAD intent from
                // createLoadIntent carries 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns. The expander test also
                    // sees an expander left in this instance by an earlier EXPAND.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled() == true))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared static playlist, so an error is broadcast when no
                // load or expand has set it.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when absent, so the caller has to supply all
                    // four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        playlist = null;
                    } else {
                        Resources resources = this.getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The builder is created with the current id and title. Its
                            // description, title, id and track types are then set from the
                            // playlist's description and source fields before the resource arrays
                            // are merged by withResources and build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.title = playlist.sourceTitle;
                                expander.id = playlist.sourceId;
                                expander.trackTypes = playlist.trackTypes;
                                playlist = expander.withResources(files, titles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked after build returns, so a cancel
                    // during building gives CANCELLED_EXPANDING rather than EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also becomes
                        // currentPlaylist in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs only after the expanded broadcast, so receivers hear
                        // EXPANDED before SAVED or the save error.
                        if (saveAfterExpanding == true) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOOP
            }
        }
    }

    /**
     * Makes the expanded playlist current as a side effect. The broadcast carries only its id, so
     * receivers read the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            Audio217936_PlaylistManager.currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(result);
        }
    }

    /**
     * The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or
     * LOADING when the loader failed or was cancelled without raising an exception.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Like the expanded broadcast, this one stores the playlist in currentPlaylist and sends only
     * its id and the filename.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            Audio217936_PlaylistManager.currentPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(result);
        }
    }

}
