/*
 * Holds an ordered list of tracks with a cursor that advance and previous move in sequential or
 * shuffled play order, following the repeat mode. PlaylistExpander turns four parallel arrays into
 * a Playlist: it fetches m3u, pls and RSS entries over HTTP and splices their tracks in at the
 * entry's place. build runs on the calling thread and can be stopped from another thread through
 * cancel, which reaches the open connection through a shared volatile field. PlaylistStorage
 * writes a playlist with its write time to a private JSON file and reads it back in two calls,
 * load and then getPlaylist. The shuffle order is rebuilt lazily: when its length no longer
 * matches the items, the next cursor move makes a fresh one.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks a screen lists and AudioService plays, with the cursor (the current index), the
 * repeat and shuffle modes, and what the playlist was built from. Built by PlaylistExpander and
 * kept on disk by PlaylistStorage.
 */
public class Playlist {
    /**
     * SHUFFLE makes advance and previous walk shuffleOrder instead of the item indexes.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end, and ALL_TRACKS wraps. ONE_TRACK replays a track only when it ends
     * on its own; otherwise it wraps like ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC moves on to the next track when one ends. */
    public enum PlaylistMode { AUTOMATIC }

    /** Who moves the cursor: the user (next button), or the player when a track ends. */
    public enum PlaybackSource { MANUAL, AUTOMATIC }

    /**
     * One generator shared by every playlist; Collections.shuffle draws from it.
     */
    private static final Random random = new Random();

    /** Identifies the playlist across rebuilds and reloads: sameAs compares it. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** The assets folder that holds the playlist's asset tracks; null for the assets' root. */
    public String folder;
    /** The id and title the playlist was built under; a feed may replace title. */
    public String sourceId;
    public String sourceTitle;
    /** The screen that owns the playlist: its class name and its simple name. */
    public String activityClassName;
    public String activityName = "";
    /** The type words of the resource arrays the playlist was built from. */
    public String[] trackTypes;
    /**
     * Positions in this list are the track indexes used by the cursor, by shuffleOrder and by the
     * episode list's rows.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.AUTOMATIC;
    /** The state of the player on this playlist, as the screens last saw it; not saved. */
    public AudioService.State playState = AudioService.State.Stopped;
    /**
     * setCurrentIndex keeps it at -1 or a valid index. getCurrentItem still checks it, so after
     * items shrink it yields null rather than throwing.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item, or null when the index has none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an index with no item and for an item without a uri.
     */
    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 never counts as current, so a cleared cursor matches no row.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** An index with no item clears the cursor (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Linear scan using AudioItem.isSameAs; the first match wins, and -1 when none matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match on uri. A null url finds nothing, and of duplicate uris the first wins.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the two are the same playlist, maybe rebuilt or reloaded: same id. */
    public boolean sameAs(Playlist other) {
        // Reference equality is checked first, so a playlist matches itself even without an id;
        // two distinct playlists whose ids are null never match.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Identity only: a rebuilt or reloaded copy with the same id is not the same object.
     */
    public boolean isSameObject(Object other) {
        return other == this;
    }

    /**
     * Makes a new random play order. The current track comes first, so the others all follow
     * before the order ends.
     */
    public void shuffle() {
        // Example: 4 items with current 2. The others 0, 1, 3 are shuffled, say to 3, 0, 1, and
        // then 2 is put in front, giving 2, 3, 0, 1. With no current track, all indexes are
        // shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Checks the mode and repairs a missing or outdated order. A size mismatch, from items being
     * added or removed or from a loaded order that does not fit, triggers a fresh shuffle, so
     * positions 0 to size - 1 all exist in the order.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Position of an item index in the play order; -1 for none. */
    private int positionOf(int index) {
        // In sequential mode a position equals its index. Example: the order 2, 3, 0, 1 gives
        // index 0 position 2; an index not in the order, such as -1, gives -1.
        return shuffled() ? shuffleOrder.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    /**
     * Callers pass only positions from 0 to size - 1; sequential mode returns the position
     * unchanged.
     */
    private int indexAt(int position) {
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves the cursor to the next track in play order. A track that ends (AUTOMATIC) repeats
     * under ONE_TRACK. Past the last track the cursor wraps to the first, except under
     * RepeatMode.OFF, where it stays.
     *
     * @return false when there is no next track to play.
     */
    public boolean advance(PlaybackSource source) {
        // With no items there is no position 0 to fall back to, so the cursor is cleared instead.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // Only a track ending on its own under ONE_TRACK replays, and a manual next still moves
        // on. The cursor is left where it is, and true tells the caller to play it again.
        if (source == PlaybackSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the position is -1 + 1 = 0, so advance starts at the first track
        // in play order.
        int position = positionOf(currentIndex) + 1;
        // Example: 3 items in sequential order with current 2, so the position is 3. OFF returns
        // false with the cursor still on 2; ALL_TRACKS or ONE_TRACK wraps to 0.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order. Before the first track it wraps to
     * the last, except under RepeatMode.OFF, where it stays.
     *
     * @return false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        int position = positionOf(currentIndex);
        // With no current track, previous starts at the first track in play order, not the last.
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Whether the resource playlist has entries that expand (fetched playlists or a feed); such a
     * playlist is expanded in the background and kept in a saved file.
     */
    public static boolean hasSavedFile(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only the first min(types, files) entries are checked, and one expanding type is enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromWord(types[i]).expands()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists share no state with each other (each owns its items, cursor and order), so there
     * is nothing to bring into line before one replaces another.
     */
    public static void checkConsistency() {
    }

    /**
     * Lets the title, description and type arrays be shorter than files: entries past their end
     * read as null.
     */
    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Writes a playlist with the time of writing to a JSON file in the app's files directory,
     * and reads it back: load reads the file and its timestamp, getPlaylist the playlist.
     */
    public static class PlaylistStorage {
        /**
         * Shared by PlaylistStorage and PlaylistExpander to report progress.
         */
        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /** Set to CANCELLED by the managers when they stop; volatile for that reason. */
        public volatile State state = State.PENDING;
        /** When the playlist was written, in ms since the epoch. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor; save writes it.
         */
        private Playlist playlist;
        /**
         * The whole parsed file from load, holding the timestamp and the playlist object; it
         * becomes a Playlist only when getPlaylist is called.
         */
        private JSONObject stored;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * CANCELLED is final. Later RUNNING, COMPLETED or FAILED updates are dropped, so a stopped
         * task keeps reporting that it was cancelled.
         */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its timestamp. A file that is not a saved playlist ends in FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                // Reads from the app's private files directory, where save writes with
                // openFileOutput.
                FileInputStream in = context.openFileInput(filename);
                try {
                    // A parse error, or a missing or non-numeric timestamp, raises JSONException,
                    // which is handled below without rethrowing.
                    stored = new JSONObject(readText(in));
                    timestamp = stored.getLong("timestamp");
                    setState(State.COMPLETED);
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                // Clears any earlier result, so getPlaylist cannot return a playlist from a
                // previous load.
                stored = null;
                setState(State.FAILED);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** The playlist of the file that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Must follow a successful load; a failed load, or none at all, leaves stored null.
            if (stored == null) {
                throw new IOException("no playlist loaded");
            }
            try {
                return fromJson(stored.getJSONObject("playlist"));
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                // The same value goes into the field and into the file, so a later load of this
                // file reads it back.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8, which readText decodes on load.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(State.COMPLETED);
            } catch (JSONException e) {
                // JSON errors are marked FAILED and wrapped in IOException, as on the read path.
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put drops a key whose value is null, so null fields are absent
            // from the file and come back as null through optString(name, null).
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            json.put("sourceId", playlist.sourceId);
            json.put("sourceTitle", playlist.sourceTitle);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityName", playlist.activityName);
            if (playlist.trackTypes != null) {
                json.put("trackTypes", new JSONArray(java.util.Arrays.asList(playlist.trackTypes)));
            }
            // Enums are stored by name and read with valueOf, so renaming a constant leaves older
            // files no longer matching.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playlistMode", playlist.playlistMode.name());
            // The cursor is saved but playState is not, so a reloaded playlist starts Stopped.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                // The TrackType is stored as its word and turned back into a type by
                // TrackType.fromWord.
                entry.put("source", item.source.word);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // A null fallback restores absent keys as null; activityName falls back to the empty
            // string it starts with.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.sourceId = json.optString("sourceId", null);
            playlist.sourceTitle = json.optString("sourceTitle", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.activityName = json.optString("activityName", "");
            JSONArray types = json.optJSONArray("trackTypes");
            if (types != null) {
                playlist.trackTypes = new String[types.length()];
                for (int i = 0; i < types.length(); i++) {
                    playlist.trackTypes[i] = types.getString(i);
                }
            }
            // These three and items are required: getString and getJSONArray throw JSONException
            // when the key is missing.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), TrackType.fromWord(entry.optString("source")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.date = entry.optString("date", null);
                // A missing duration reads as 0.
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            // The order is restored as saved; if its length does not match the items, shuffled()
            // replaces it on first use.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            // Set after the items are added, because setCurrentIndex checks the index against
            // them; an index past the end becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }

    /**
     * Builds a Playlist from four parallel arrays: files, titles, descriptions and type words.
     * An entry whose type expands (m3u, pls, rss) is fetched over HTTP and replaced by its
     * entries; build() then runs on a worker thread. Fields set before build() carry over to the
     * playlist; a feed's own title, description, author, image and link replace the given ones.
     */
    public static class PlaylistExpander {
        /**
         * Applies to the connect and to each read separately, so either may wait up to 15000 ms
         * before failing the build.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        /** The id of a playlist built without one. */
        public String storageKey;
        /**
         * Stored as activityClassName; the text after its last dot becomes activityName.
         */
        public String ownerClassName;
        public String[] trackTypes;
        public PlaylistMode playlistMode = PlaylistMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        /**
         * Written by build on the worker and by cancel on another thread; volatile so each thread
         * sees the other's change.
         */
        private volatile PlaylistStorage.State state = PlaylistStorage.State.PENDING;
        /**
         * The connection of the fetch in progress, published so cancel can disconnect it from
         * another thread; null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Loads the four string arrays and passes them to the array overload. They are read by
         * index together, so entry i of each array describes the same track.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return withResources(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistStorage.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.State.CANCELLED;
        }

        /** Stops a running build (it then returns null), or keeps a pending one from starting. */
        public void cancel() {
            // Set before disconnecting, so the IOException that the disconnect causes inside fetch
            // is taken as a cancel, not a failure.
            state = PlaylistStorage.State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * @return the playlist, or null when cancelled or when an entry could not be fetched or
         * read (then the expander has failed: neither running nor cancelled).
         */
        public Playlist build() {
            // A cancel that came first wins: the build never starts, and the state stays
            // CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStorage.State.RUNNING;
            Playlist playlist = new Playlist();
            // storageKey is only a fallback; an explicit id wins.
            playlist.id = id != null ? id : storageKey;
            playlist.title = title;
            // sourceId and sourceTitle keep the given values even after a feed replaces title.
            playlist.sourceId = playlist.id;
            playlist.sourceTitle = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.activityClassName = ownerClassName;
            if (ownerClassName != null) {
                // Example: "a.b.Podcast" gives "Podcast". A name with no dot is kept whole,
                // because lastIndexOf returns -1 and the substring starts at 0.
                playlist.activityName = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
            }
            playlist.trackTypes = trackTypes;
            playlist.playlistMode = playlistMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                // Entries are handled in order, so an expanding entry's tracks take its place in
                // the list. The cancel check runs between entries; a fetch already under way is
                // stopped by the disconnect instead.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromWord(at(trackTypes, i));
                    if (type == TrackType.M3U) {
                        readM3u(playlist, files[i], at(descriptions, i));
                    } else if (type == TrackType.PLS) {
                        readPls(playlist, files[i], at(descriptions, i));
                    } else if (type == TrackType.RSS) {
                        readFeed(playlist, files[i]);
                    } else {
                        // Any other type keeps the entry as a single track with its own title and
                        // description.
                        playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A failure caused by a cancel leaves the state CANCELLED; otherwise the expander
                // ends FAILED. The tracks gathered so far are discarded either way.
                if (!isCancelled()) {
                    state = PlaylistStorage.State.FAILED;
                }
                return null;
            }
            // A cancel that arrives after the last entry also discards the finished list.
            if (isCancelled()) {
                return null;
            }
            // An empty result leaves the cursor at -1, since index 0 is not valid.
            playlist.setCurrentIndex(0);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled after the cursor is set, so track 0 heads the order.
                playlist.shuffle();
            }
            state = PlaylistStorage.State.COMPLETED;
            return playlist;
        }

        private String fetch(String url) throws IOException {
            // Published before anything blocks, so a cancel during the connect or a read can
            // disconnect it.
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Covers a cancel that came before the connection was published, which could not
                // disconnect this request.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                // Any status other than 200 ends the whole build with an IOException.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                InputStream in = http.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel does not reach a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /** "#EXTINF:seconds,title" before a URL; -1 seconds marks a live stream. */
        private void readM3u(Playlist playlist, String url, String description) throws IOException {
            // seconds and entryTitle carry an #EXTINF line over to the URL line after it, and are
            // reset once used.
            int seconds = 0;
            String entryTitle = null;
            for (String line : fetch(url).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The 8 is the length of "#EXTINF:". Example: "#EXTINF:215,Intro" gives 215
                    // seconds and the title "Intro"; "#EXTINF:-1" with no comma gives -1 and no
                    // title.
                    seconds = parseSeconds(comma < 0 ? line.substring(8) : line.substring(8, comma));
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative paths resolve against the playlist's own URL. An unparsable one
                    // throws MalformedURLException, an IOException, which fails the build.
                    addEntry(playlist, new URL(new URL(url), line).toString(), entryTitle, description, seconds);
                    seconds = 0;
                    entryTitle = null;
                }
            }
        }

        /** "FileN=", "TitleN=", "LengthN=" under [playlist]; Length -1 marks a live stream. */
        private void readPls(Playlist playlist, String url, String description) throws IOException {
            // Keyed by N and sorted, so tracks follow the numbers (File2 before File10) whatever
            // order the lines come in. Each value holds the file, title and length.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : fetch(url).split("\r?\n")) {
                // (?i) makes the keys case-insensitive. Other lines, such as [playlist] or
                // NumberOfEntries, do not match the whole pattern and are skipped.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)").matcher(line.trim());
                if (m.matches()) {
                    int n = Integer.parseInt(m.group(2));
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[3]);
                    }
                    // The key's first letter picks the slot: F gives 0, T gives 1 and L gives 2. A
                    // repeated key overwrites the earlier value.
                    entries.get(n)["FTL".indexOf(Character.toUpperCase(m.group(1).charAt(0)))] = m.group(3).trim();
                }
            }
            for (String[] entry : entries.values()) {
                // Entries with only a title or a length have no URL and are dropped; a missing
                // length parses to 0.
                if (entry[0] != null) {
                    addEntry(playlist, new URL(new URL(url), entry[0]).toString(), entry[1], description, parseSeconds(entry[2]));
                }
            }
        }

        private static void addEntry(Playlist playlist, String uri, String entryTitle, String description, int seconds) {
            // Example: an untitled "a/b/ep1.mp3" is named "ep1.mp3".
            if (entryTitle == null || entryTitle.length() == 0) {
                entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
            }
            // A negative length marks a live stream, whose duration is stored as 0.
            AudioItem item = new AudioItem(uri, entryTitle, description, seconds < 0 ? TrackType.STREAM : TrackType.AUDIO);
            item.duration = Math.max(seconds, 0);
            playlist.items.add(item);
        }

        /**
         * Each item with an enclosure becomes a track. The channel's title, description, author,
         * link and image replace the playlist's.
         */
        private void readFeed(Playlist playlist, String url) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Tags are matched by their prefixed names (itunes:duration).
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(fetch(url)));
            // item is non-null only between an item start tag and its end tag. Tags in that range
            // fill the episode; tags outside it fill the channel.
            AudioItem item = null;
            boolean inImage = false;
            String channelAuthor = null;
            List<AudioItem> episodes = new ArrayList<>();
            // nextText leaves the parser on the text element's end tag, which the loop's next()
            // steps past, so only item and image end tags reach the branch below.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            episodes.add(item);
                        }
                        item = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new AudioItem(null, null, null, TrackType.AUDIO);
                } else if (item != null) {
                    if ("enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = Math.max(parseSeconds(parser.nextText()), 0);
                    } else if ("itunes:author".equals(name) || "author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("itunes:image".equals(name)) {
                    // Checked before the inImage and channel branches; whichever image tag comes
                    // later sets imageUrl.
                    playlist.imageUrl = parser.getAttributeValue(null, "href");
                } else if (inImage) {
                    // Inside the channel's image block only url is taken, so the block's own title
                    // and link do not replace the channel's.
                    if ("url".equals(name)) {
                        playlist.imageUrl = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    // Channel-level tags overwrite on each occurrence, so the last one in the feed
                    // wins.
                    playlist.title = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    playlist.description = parser.nextText().trim();
                } else if ("link".equals(name)) {
                    playlist.link = parser.nextText().trim();
                } else if ("itunes:author".equals(name) || "author".equals(name)) {
                    channelAuthor = parser.nextText().trim();
                    playlist.author = channelAuthor;
                }
            }
            // Episodes are added only after the whole feed is read, so album gets the channel
            // title even when the title comes after the items.
            for (AudioItem episode : episodes) {
                // An episode's own author wins over the channel's.
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
                episode.album = playlist.title;
                playlist.items.add(episode);
            }
        }

        /** "90", "1:30" or "0:01:30" as seconds; -1 stays -1; unreadable text is 0. */
        private static int parseSeconds(String text) {
            // Each colon-separated part multiplies the total by 60 before being added. Example:
            // "1:02:03" is (1*60+2)*60+3 = 3723, while "-1" is a single part and stays -1.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException | NullPointerException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads the stream to its end in memory and decodes it as UTF-8; it serves both HTTP bodies
     * and saved files, and the caller closes the stream.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
