/*
 * Runs playlist work one queued intent at a time on the IntentService worker thread. LOAD reads a
 * stored playlist and checks its age, EXPAND builds a full playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to other components, and each outcome goes out as a local
 * broadcast. The static currentPlaylist is shared between intents: LOAD and EXPAND replace it and
 * EXPAND and SAVE read it, so a playlist must be loaded or set first. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running storage or expander and stops the
 * service.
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

public class Podcast27247_PlaylistManager extends IntentService {

    /**
     * Used for every action and broadcast name; PREFS_NAME is this same string without its
     * trailing dot.
     */
    final static String ACTIONS_PREFIX = "com.ralsator.sourateyasinraadalkurdi.Podcast27247.PlaylistManager.";

    // Extras use a shorter prefix than the actions and broadcasts.
    final static String EXTRAS_PREFIX = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.";

    final static String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";

    final static String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";

    final static String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    final static String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";

    final static String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";

    final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    final static String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    final static String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";

    final static String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";

    /**
     * Drops the last character, the trailing dot, so the preferences file is named after the
     * action prefix itself.
     */
    final static String PREFS_NAME = ACTIONS_PREFIX.substring(0, ACTIONS_PREFIX.length() - 1);

    final static String STATUS_PREF_KEY = "STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";

    public static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms; applies only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Last value given to setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist survives after the IntentService stops itself once its queue is
     * empty and stays reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Most recent storage object made by loadPlaylist or savePlaylist; volatile because
     * onStartCommand and onDestroy mark it cancelled from the main thread while the worker uses
     * it.
     */
    private volatile Playlist.PlaylistStorage storage;

    /**
     * Set by EXPAND and cancelled from the main thread by CANCEL or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Podcast27247_PlaylistManager() {
        super("Podcast27247_PlaylistManager");
    }

    /**
     * Lets callers outside the service check progress; returns UNKNOWN when the key was never
     * written, and valueOf throws IllegalArgumentException if the stored text names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * EXPANDING counts as loading here and isSaving counts it too, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the stored playlist is used
     * however old it is; without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every outcome path sends its result through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while status is SAVING, so a save
        // in progress is left unmarked; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && this.storage != null && (storage.isRunning() || storage.isPending()))
            storage.state = Playlist.PlaylistStorage.State.CANCELLED;

        if (expander != null &&  (expander.isRunning() || expander.isPending()))
           expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD outcomes in order: empty or null filename gives ERROR_LOADING, any cancellation
            // flag gives CANCELLED_LOADING, a null playlist gives PLAYLIST_NOT_LOADED carrying
            // whatever status loadPlaylist left (such as STALE or NOT_FOUND), and otherwise
            // PLAYLIST_LOADED.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A CANCEL handled on the main thread may set any of these flags while
                // loadPlaylist runs, so they are checked only after it returns.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets the newly loaded playlist.
                    currentPlaylist = playlist;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // The current playlist acts as a template: its id, title, description, author,
                // image URL and link carry over, while the four resource ids select string arrays
                // of files, titles, descriptions and track types.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist template = currentPlaylist;

                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String templateId = template.id;
                // The caller must supply all four ids, because getStringArray throws
                // Resources.NotFoundException for an id that matches no array, such as the default
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // passes this test and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A CANCEL that arrived before this point skips building altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                } else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(template.id, template.title);
                        if (expander != null) {
                            String[] allFiles = res.getStringArray(filesResId);
                            String[] allTitles = res.getStringArray(titlesResId);
                            String[] allDescriptions = res.getStringArray(descriptionsResId);
                            String[] allTypes = res.getStringArray(trackTypesResId);

                            expander.description = template.description;
                            expander.author = template.author;
                            expander.imageUrl = template.imageUrl;
                            expander.link = template.link;
                            expandedPlaylist = expander
                                    .withResources(allFiles, allTitles, allDescriptions, allTypes)
                                    .build();
                        }
                    }
                }

                // The expander may be cancelled from the main thread while build runs; in that
                // case its result is discarded and CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The playback service learns of the new playlist first, then currentPlaylist
                    // is replaced, then the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify playback service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // notify rest of application
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving runs afterwards on the same worker thread, so status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; if nothing was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when reading was neither cancelled nor failed and the data
     * is fresh enough; otherwise null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
     * left at LOADING after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // cancelled or failed while opening: nothing to load
                } else {
                    long age = now - storage.timestamp;
                    // With the one-day default, a timestamp 90,000,000 ms old is STALE, and a
                    // timestamp in the future gives a negative age and is STALE too; a max age of
                    // 0 or less skips both tests.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playback service is notified here, inside the load, before
                        // onHandleIntent checks the cancellation flags.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Writes through a new PlaylistStorage built around the playlist; exactly one broadcast
     * follows, PLAYLIST_SAVED on success or ERROR carrying ERROR_SAVING for bad input or a failed
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Putting the new storage in the field lets CANCEL reach this save; onDestroy leaves
            // it alone because status is SAVING.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }

        if (!saved)
            broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF_KEY, newStatus);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts at once
     * instead of waiting behind the running work; the CANCEL intent itself is still queued and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf without a start id ends the service, which runs onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the enum constant's name so readStatus can turn it back into a constant with valueOf.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers which file now holds the saved playlist.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
