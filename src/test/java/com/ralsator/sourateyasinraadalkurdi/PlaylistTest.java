/*
 * Exercises Playlist with its PlaylistExpander and PlaylistStorage, together with AudioItem and
 * DateParser, under Robolectric, with the ContentServer started once for the class. The expansion
 * tests build playlists from resource arrays or literal string arrays of m3u, pls, rss and asset
 * entries and check the resulting URLs, titles, durations and stream flags. The cursor and shuffle
 * tests use playlistOf, whose items only need distinct URLs. The remaining tests round-trip a
 * playlist through a JSON file in app storage and an AudioItem through a Parcel, and feed
 * DateParser strings in several formats.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every URL the expanders are expected to produce begins with this base.
     */
    private static final String BASE = ContentServer.BASE_URL;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        // URLs in playlist order, so one assertion checks both the content and the order of
        // expansion.
        for (AudioItem item : playlist.items) urls.add(item.uri);
        return urls;
    }

    @Test
    public void audioArraysBuildWithTheM3uExpandedFromTheServer() {
        assertTrue(Playlist.hasSavedFile(context, R.array.Audio217936_track_types, R.array.Audio217936_track_files));
        // An expander built with a context puts that context's class name into activityClassName.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The storage key becomes the playlist id, as the id assertion further down checks.
        expander.storageKey = "Audio217936/playlist_0";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.withResources(context, R.array.Audio217936_track_files, R.array.Audio217936_track_titles,
                R.array.Audio217936_track_descriptions, R.array.Audio217936_track_types).build();

        // The m3u entry is replaced by the tracks it lists, at its own position, so a plain track,
        // a stream and the m3u's tracks end up in one flat list.
        assertEquals(Arrays.asList(BASE + "track1.mp3", BASE + "stream.mp3", BASE + "track2.mp3", BASE + "track3.mp3"), urls(playlist));
        assertEquals("Track one", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isCacheable());
        assertTrue(playlist.getItem(1).source.isLiveStream());
        // The live stream is not cacheable, while the plain file at index 0 is.
        assertFalse(playlist.getItem(1).isCacheable());
        assertEquals("Track three", playlist.getItem(3).title);
        assertEquals(4, playlist.getItem(3).duration);
        assertEquals("A track of a remote playlist.", playlist.getItem(3).description);
        assertEquals("Audio217936/playlist_0", playlist.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(context.getClass().getName(), playlist.activityClassName);
        assertEquals(0, playlist.getCurrentIndex());
        // sameAs holds against a playlist built from the same id with no title and no resources.
        assertTrue(playlist.sameAs(new Playlist.PlaylistExpander("Audio217936/playlist_0", null).build()));
    }

    @Test
    public void plsEntriesKeepTheirOrderAndLiveStreamsAreMarked() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").withResources(
                new String[]{BASE + "tracks.pls"}, new String[]{"List"}, new String[]{"d"}, new String[]{"pls"}).build();

        // The pls entries come out in file order, and their title ("Live stream") replaces the
        // "List" title passed in.
        assertEquals(Arrays.asList(BASE + "track3.mp3", BASE + "stream.mp3"), urls(playlist));
        assertEquals(4, playlist.getItem(0).duration);
        assertFalse(playlist.getItem(0).isStream());
        assertTrue(playlist.getItem(1).isStream());
        assertEquals("Live stream", playlist.getItem(1).title);
    }

    @Test
    public void podcastFeedExpandsIntoEpisodes() {
        String[] files = context.getResources().getStringArray(R.array.Podcast27247_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Podcast27247_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Podcast27247_track_descriptions);
        String[] types = context.getResources().getStringArray(R.array.Podcast27247_track_types);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast27247/playlist_0", "Podcast");
        expander.author = "given author";
        // The expander's author "given author" is expected to give way to the feed's author.
        Playlist playlist = expander.withResources(files, titles, descriptions, types).build();

        assertTrue(Playlist.hasSavedFile(context, R.array.Podcast27247_track_types, R.array.Podcast27247_track_files));
        assertEquals("Placeholder podcast", playlist.title);
        // The feed's title becomes the playlist title, and the title passed to the expander moves
        // to sourceTitle.
        assertEquals("Podcast", playlist.sourceTitle);
        assertEquals("Stand-in feed of the content server.", playlist.description);
        assertEquals("Placeholder author", playlist.author);
        assertEquals(BASE, playlist.link);
        // Episodes come out newest first, which reverses the feed's track numbering.
        assertEquals(Arrays.asList(BASE + "track2.mp3", BASE + "track1.mp3"), urls(playlist));
        AudioItem latest = playlist.getItem(0);
        assertEquals("Episode two", latest.title);
        assertEquals("The second placeholder episode.", latest.description);
        assertEquals(3, latest.duration);
        // An episode without its own author gets the feed author as artist and the feed title as
        // album; the older episode below keeps its own "Guest author".
        assertEquals("Placeholder author", latest.artist);
        assertEquals("Placeholder podcast", latest.album);
        assertEquals(new Date(1749544200000L), DateParser.parse(latest.date));
        AudioItem first = playlist.getItem(1);
        assertEquals(2, first.duration);
        assertEquals("Guest author", first.artist);
        assertEquals(new Date(1748853000000L), DateParser.parse(first.date));
    }

    @Test
    public void unreachableHostMalformedFeedAndCancelEndWithoutAPlaylist() {
        // Port 1 on localhost gives a connection failure; titles and descriptions may be null when
        // only types and files are given.
        Playlist.PlaylistExpander unreachable = new Playlist.PlaylistExpander("a", "a").withResources(
                new String[]{"http://localhost:1/feed.xml"}, null, null, new String[]{"rss"});
        assertNull(unreachable.build());
        // Each failure leaves the expander neither cancelled nor running, so a failed build is
        // told apart from a cancelled one.
        assertFalse(unreachable.isCancelled() || unreachable.isRunning());

        Playlist.PlaylistExpander malformed = new Playlist.PlaylistExpander("b", "b").withResources(
                new String[]{BASE + "track1.mp3"}, null, null, new String[]{"rss"});
        assertNull(malformed.build());
        assertFalse(malformed.isCancelled() || malformed.isRunning());

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("c", "c").withResources(
                new String[]{BASE + "missing.m3u"}, null, null, new String[]{"m3u"});
        assertNull(missing.build());
        assertFalse(missing.isCancelled() || missing.isRunning());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("d", "d").withResources(
                new String[]{BASE + "tracks.m3u"}, null, null, new String[]{"m3u"});
        // Before build() the expander is pending; cancelling at that point makes build() return
        // null and leaves it marked cancelled.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    private static Playlist playlistOf(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) files[i] = "http://localhost/" + i + ".mp3";
        return new Playlist.PlaylistExpander("p", "p").withResources(files, files, files, null).build();
    }

    @Test
    public void cursorAtBothEndsUnderEachRepeatMode() {
        Playlist playlist = playlistOf(3);
        playlist.setCurrentIndex(2);
        // In the default repeat mode advance() refuses to pass the last track and previous()
        // refuses to pass the first, and the index stays where it was.
        assertFalse(playlist.advance(Playlist.PlaybackSource.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: previous() from index 0 goes to 2, and an automatic
        // advance from 2 goes back to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.PlaybackSource.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on automatic advances; a manual advance still moves on, here from
        // 0 to 1.
        assertTrue(playlist.advance(Playlist.PlaybackSource.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.PlaybackSource.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        // An out-of-range index such as 3 in a three-track playlist is stored as -1, which leaves
        // no current item.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlistOf(0).advance(Playlist.PlaybackSource.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlistOf(6);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // shuffle() puts the current track, index 4, first in shuffleOrder, so playback carries on
        // from it.
        assertEquals(4, (int) playlist.shuffleOrder.get(0));

        List<Integer> visited = new ArrayList<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.PlaybackSource.AUTOMATIC)) visited.add(playlist.getCurrentIndex());
        // Without repeat, automatic advances follow shuffleOrder exactly and stop after its last
        // entry, having visited each of the six tracks once.
        assertEquals(playlist.shuffleOrder, visited);
        assertEquals(6, new java.util.HashSet<>(visited).size());
        assertTrue(playlist.previous());
        // previous() also follows shuffleOrder, stepping from the last shuffled entry back to the
        // fifth.
        assertEquals(visited.get(4), Integer.valueOf(playlist.getCurrentIndex()));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(visited.get(5));
        assertTrue(playlist.advance(Playlist.PlaybackSource.MANUAL));
        // With ALL_TRACKS, advancing past the last shuffled entry wraps to its first entry, index
        // 4, and previous() wraps back again.
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(visited.get(5), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void storageRoundTripKeepsThePlaylistAndItsTimestamp() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("Podcast27247/playlist_0", "Podcast").withResources(
                new String[]{BASE + "podcast.xml", "sounds/a.mp3"}, new String[]{"", "Asset"}, new String[]{"", "d"},
                new String[]{"rss", "asset"}).build();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // The save's timestamp must fall between these two clock readings.
        long before = System.currentTimeMillis();
        Playlist.PlaylistStorage writer = new Playlist.PlaylistStorage(playlist);
        writer.save(context, "test_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistStorage reader = new Playlist.PlaylistStorage();
        reader.load(context, "test_playlist.json");
        assertFalse(reader.hasFailed() || reader.isCancelled());
        // load() records when the file was saved, not when it was read.
        assertTrue(reader.timestamp >= before && reader.timestamp <= after);
        Playlist loaded = reader.getPlaylist(context);
        assertTrue(loaded.sameAs(playlist));
        assertEquals(playlist.title, loaded.title);
        assertEquals(playlist.author, loaded.author);
        assertEquals(urls(playlist), urls(loaded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertArrayEquals(playlist.trackTypes, loaded.trackTypes);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem a = playlist.getItem(i), b = loaded.getItem(i);
            assertTrue(a.isSameAs(b));
            // Concatenating five fields compares them in a single assertion.
            assertEquals(a.date + a.duration + a.artist + a.album + a.description, b.date + b.duration + b.artist + b.album + b.description);
        }
        assertTrue(loaded.getItem(2).isAsset());

        try {
            // A missing file makes load() throw FileNotFoundException instead of setting
            // hasFailed.
            new Playlist.PlaylistStorage().load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes());
        out.close();
        Playlist.PlaylistStorage bad = new Playlist.PlaylistStorage();
        // A file that exists but is not JSON does not throw; load() sets hasFailed instead.
        bad.load(context, "bad_playlist.json");
        assertTrue(bad.hasFailed());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("u", "t", "d", TrackType.RESTRICTED);
        item.artist = "ar";
        item.album = "al";
        item.year = "2025";
        item.date = "da";
        item.duration = 7;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before the copy reads back what was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        // The RESTRICTED track type survives the parcel, as isRestricted() shows.
        assertTrue(copy.isRestricted());
        assertEquals("ar al 2025 da 7", copy.artist + " " + copy.album + " " + copy.year + " " + copy.date + " " + copy.duration);
        // areSame tells the original apart from an empty item.
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }

    @Test
    public void dateParserReadsRssAndIsoDates() {
        assertEquals(new Date(1749544200000L), DateParser.parse("Tue, 10 Jun 2025 08:30:00 GMT"));
        // The RFC 822 form in GMT, the form with a +0200 offset and no weekday, and ISO 8601 with
        // Z all give the same instant.
        assertEquals(new Date(1749544200000L), DateParser.parse("10 Jun 2025 10:30:00 +0200"));
        assertEquals(new Date(1749544200000L), DateParser.parse("2025-06-10T08:30:00Z"));
        // Fractional seconds are kept, so this instant is 123 ms later than the one above.
        assertEquals(new Date(1749544200123L), DateParser.parse("2025-06-10T10:30:00.123+02:00"));
        assertEquals(new Date(1749513600000L), DateParser.parse("2025-06-10"));
        assertNull(DateParser.parse("yesterday"));
        // Trailing text makes the whole string fail; null gives null and does not throw.
        assertNull(DateParser.parse("2025-06-10 garbage"));
        assertNull(DateParser.parse(null));
    }
}
