/*
 * Tests AudioService's playback states directly. ShadowMediaPlayer gives each of three tracks a
 * 3000 ms length and a 200 ms prepare delay. The service is bound as the screens bind it and
 * handed a playlist. Commands go through onStartCommand, and idleFor moves the main looper clock,
 * so preparing, position updates, completion and errors happen at exact times. The service's local
 * broadcasts are turned into one-line strings in events, which tests compare as whole lists.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.ralsator.sourateyasinraadalkurdi.";
    /**
     * Idling PREPARE ms finishes preparing a track; idling DURATION ms more plays it to the end.
     */
    private static final int DURATION = 3000;
    private static final int PREPARE = 200;

    private final Context context = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, one line each, e.g. "STATE Playing 2 Track 1". */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    private static String uri(int track) {
        return ContentServer.BASE_URL + "track" + track + ".mp3";
    }

    @Before
    public void bindService() {
        playlist = new Playlist();
        playlist.id = "Audio217936/playlist_0";
        // Tracks 1 to 3 sit at indices 0 to 2 and are titled "Track 1" to "Track 3".
        for (int track = 1; track <= 3; track++) {
            playlist.items.add(new AudioItem(uri(track), "Track " + track, null, TrackType.AUDIO));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(track)), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(describe(intent));
            }
        }, filter);
        // As the screens do: bind with START, take the service from the binder, hand it a playlist.
        Intent start = new Intent(PKG + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a ServiceBinder whose serviceReference yields the service instance the
        // tests drive.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Only the starts that a test causes are looked at, not the service's own bind of the cache.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    private static String describe(Intent intent) {
        // Drops the prefix, so the switch sees names such as "STATE_CHANGED".
        String action = intent.getAction().substring((PKG + "broadcast.").length());
        switch (action) {
            case "STATE_CHANGED":
                AudioItem item = intent.getParcelableExtra(PKG + "extra.CURRENT_ITEM");
                return "STATE " + intent.getStringExtra(PKG + "extra.STATE") + " "
                        + intent.getIntExtra(PKG + "extra.PLAYER_TYPE", -1) + " " + item.title;
            case "POSITION_CHANGED":
                return "POSITION " + intent.getStringExtra(PKG + "extra.FILE") + " "
                        + intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1);
            case "NOW_PLAYING_TEXT_CHANGED":
                return "TEXT " + intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
            case "TRACK_CHANGED":
                return "TRACK " + intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1);
            default:
                // Covers ERROR, printed with its message.
                return action + " " + intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
        }
    }

    /**
     * Position broadcasts depend on timing, so tests that check only states and tracks filter them
     * out.
     */
    private List<String> withoutPositions() {
        List<String> list = new ArrayList<>();
        for (String event : events) {
            if (!event.startsWith("POSITION")) {
                list.add(event);
            }
        }
        return list;
    }

    private static void idleFor(long millis) {
        // Moves the looper clock forward and runs everything that falls due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(String action) {
        // Every command uses start id 1.
        service.onStartCommand(new Intent(action, null, context, AudioService.class), 0, 1);
        idleFor(0);
    }

    private void play(int index) {
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", index);
        service.onStartCommand(play, 0, 1);
        idleFor(0);
    }

    @Test
    public void playGoesPreparingThenPlayingWithTheBroadcasts() {
        // The episode screen's PLAY: its strings, its player type, a position to start from.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYER_TYPE", 2);
        // Starts 500 ms into the track, so one second after preparing the position reads 500 +
        // 1000 = 1500.
        play.putExtra(PKG + "extra.SEEK_TO", 500);
        service.onStartCommand(play, 0, 1);
        idleFor(0);
        // The order is track index, now-playing text, then Preparing; the state echoes player type
        // 2 from the extra.
        assertEquals(Arrays.asList("TRACK 1", "TEXT Track 2", "STATE Preparing 2 Track 2"), events);
        // The position reads -1 until preparing ends.
        assertEquals(-1, service.getCurrentPosition());

        events.clear();
        idleFor(PREPARE);
        assertEquals(Arrays.asList("STATE Playing 2 Track 2"), events);
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(AudioService.State.Playing, playlist.playState);
        assertEquals(DURATION, service.getDuration());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getTrackTitle());

        events.clear();
        idleFor(1000);
        assertEquals(Arrays.asList("POSITION " + uri(2) + " 1500"), events);
    }

    @Test
    public void pauseResumesOnPlayAndStopEnds() {
        play(0);
        // 200 ms to prepare plus 1000 ms of playback leaves the track at 1000 ms.
        idleFor(PREPARE + 1000);
        events.clear();
        send(service.getPauseAction());
        // Pausing announces the state first and then the position it paused at.
        assertEquals(Arrays.asList("STATE Paused 0 Track 1", "POSITION " + uri(1) + " 1000"), events);
        assertTrue(service.isPaused());

        // PLAY on the paused track goes on from where it was, without preparing again.
        events.clear();
        play(0);
        assertEquals(Arrays.asList("STATE Playing 0 Track 1"), events);
        assertEquals(1000, service.getCurrentPosition());

        events.clear();
        send(service.getStopAction());
        assertEquals(Arrays.asList("STATE Stopped 0 Track 1"), events);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPrevWrapAtTheEndsOnlyWithRepeatAll() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next from the last index wraps to 0 and prev from 0 wraps back to 2.
        play(2);
        send(service.getNextAction());
        assertEquals(0, service.currentTrackIndex);
        send(service.getPrevAction());
        assertEquals(2, service.currentTrackIndex);
        // After a wrap the new track is preparing, not yet playing.
        assertEquals(AudioService.State.Preparing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        events.clear();
        // With repeat OFF, next at the last track and prev at the first track broadcast nothing,
        // so only play(0)'s three events remain.
        send(service.getNextAction());
        play(0);
        send(service.getPrevAction());
        assertEquals(Arrays.asList("TRACK 0", "TEXT Track 1", "STATE Preparing 0 Track 1"), events);
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void endOfTrackRepeatsOneOrStopsAfterTheLast() {
        // With ONE_TRACK the finished track is prepared again at the same index; player type
        // prints 0 because play() passes none.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        idleFor(PREPARE);
        events.clear();
        idleFor(DURATION);
        assertEquals(Arrays.asList("TRACK 1", "TEXT Track 2", "STATE Preparing 0 Track 2"), withoutPositions());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(2);
        idleFor(PREPARE);
        events.clear();
        idleFor(DURATION);
        // With repeat OFF, the end of the last track stops playback.
        assertEquals(Arrays.asList("STATE Stopped 0 Track 3"), withoutPositions());
    }

    @Test
    public void mediaErrorsEndInTheErrorBroadcast() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
        // The error fires 100 ms into playback, and the message carries both codes as the player
        // reported them: 1 and -1004.
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(1)), failing);
        play(0);
        idleFor(PREPARE + 100);
        assertEquals(Arrays.asList("STATE Stopped 0 Track 1", "ERROR Unable to play Track 1 (MediaPlayer error 1, -1004)"),
                events.subList(events.size() - 2, events.size()));

        // Here setting the data source throws, so the error comes during the PLAY command itself,
        // with no prepare delay.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(2)), new IOException("unreachable"));
        events.clear();
        play(1);
        assertEquals(Arrays.asList("STATE Stopped 0 Track 2", "ERROR Unable to play Track 2 (java.io.IOException: unreachable)"),
                events.subList(events.size() - 2, events.size()));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndStartsWhenTheManagerHandsItOver() throws Exception {
        // The playlist exists only in this file once the service's own playlist is cleared.
        new Playlist.PlaylistStorage(playlist).save(context, "Audio217936_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 2);
        play.putExtra(PKG + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PKG + "extra.TITLE", "Track 3");
        // PLAY carries a pending intent to the playlist manager's load of that file.
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio217936_PlaylistManager.createLoadIntent(context, "Audio217936_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idleFor(0);
        // Without a playlist the service only announces the title it was given and waits.
        assertEquals(Arrays.asList("TEXT Track 3"), events);
        // A playlist handed over with no tracks keeps the start waiting.
        Playlist template = new Playlist.PlaylistExpander(playlist.id, playlist.title).build();
        // A playlist handed over with this id but with no tracks keeps the service stopped.
        AudioService.onPlaylistExpanded(template);
        idleFor(0);
        assertEquals(AudioService.State.Stopped, service.getState());

        // Takes the manager's load intent off the started services and handles it on the test
        // thread.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio217936_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idleFor(0);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.currentTrackIndex);
        // Once the loaded playlist arrives, the service starts the requested index 2.
        assertEquals(AudioService.State.Preparing, service.getState());
    }
}
