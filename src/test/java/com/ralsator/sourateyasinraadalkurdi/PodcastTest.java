/*
 * Runs the podcast screens and services end to end under Robolectric, against ContentServer on
 * loopback. setUp resets static playlist and cache state, makes every media source decode as 3 s
 * of audio, creates one AudioCacheService and one AudioService, and registers their binders so the
 * app's bind calls reach them. Tests then alternate UI actions with run or runAll, which hand
 * recorded start intents to those two instances or to a fresh IntentService, and with idle or
 * idleFor, which drive the paused main looper. tearDown unregisters receivers first, then closes
 * the screens, then destroys the services.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The podcast, through the app's own screens and services, with the stand-in content server.
 * Robolectric only records startService: each started intent is handed here to the service it
 * names, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
  /**
   * Package prefix for action and extra names, for example P + "audio.action.PLAY".
   */
  private static final String P = "com.ralsator.sourateyasinraadalkurdi.";
  /**
   * The enclosure of the list's item 0. The screens show that item as "Episode two", while row 1
   * is "Episode one".
   */
  private static final String EPISODE_ONE = ContentServer.BASE_URL + "track2.mp3";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Records every startService and startActivity instead of running it, and holds the binders
   * registered in bindTo.
   */
  private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
  /**
   * Kept so tearDown can end every screen and receiver a test made.
   */
  private final List<ActivityController<?>> activities = new ArrayList<>();
  private final List<BroadcastReceiver> receivers = new ArrayList<>();
  private ServiceController<AudioService> audioController;
  private ServiceController<AudioCacheService> cacheController;
  /**
   * The single instances that run() hands intents to, so playback and cache state persist across a
   * test's steps.
   */
  private AudioService audio;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    ContentServer.start();
    // Static state outlives a test in the same JVM, so the current playlist and both named cache
    // maps are set back to null before any screen reads them.
    Podcast27247_PlaylistManager.setCurrentPlaylist(null);
    AudioCacheService.registerMap("audio_cache.dat", null);
    AudioCacheService.registerMap("Podcast27247_cache.dat", null);
    // The device decodes the episode, streamed or as its downloaded copy, as 3 s of audio.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
    // The screens bind these two, and AudioService binds the cache; the binder each gets is the
    // real service's.
    cacheController = Robolectric.buildService(AudioCacheService.class).create();
    cache = cacheController.get();
    // The cache's binder is registered before AudioService exists, so a bind from that service
    // already resolves to the real cache instance.
    bindTo(P + "AudioCache.action.START", AudioCacheService.class, cache);
    audioController = Robolectric.buildService(AudioService.class).create();
    audio = audioController.get();
    bindTo(P + "audio.action.START", AudioService.class, audio);
    idle();
    // Drops the intents recorded while the services were created, so started() only sees intents
    // that a test's own actions caused.
    app.clearStartedServices();
  }

  /**
   * The registration is keyed by this intent, so only bind calls made with the same action and
   * service class get instance.onBind's binder.
   */
  private void bindTo(String action, Class<?> service, android.app.Service instance) {
    Intent intent = new Intent(action, null, context, service);
    app.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(context, service), instance.onBind(intent));
  }

  @After
  public void tearDown() {
    for (BroadcastReceiver receiver : receivers) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
    for (ActivityController<?> activity : activities) {
      // Screens are paused, stopped and destroyed before the services, so they leave while the
      // services they bound still exist.
      activity.pause().stop().destroy();
    }
    audioController.destroy();
    cacheController.destroy();
  }

  /**
   * Runs every task already due on the paused main looper, without moving its clock.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Advances the main looper's clock and runs tasks that fall due, such as the player's 100 ms
   * preparation or the 500 ms time blink.
   */
  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Polls in real time for up to 10 s, because downloads and deletes run on other threads whose
   * progress the looper clock does not drive. Each pass sleeps 10 ms and then idles, so results
   * posted to the main thread land before the next check. The assertion fails with "timed out"
   * once the deadline passes while the condition is still false.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      idle();
    }
  }

  /** The next service intent the app started, which must be for the given service. */
  private Intent started(Class<?> service) {
    // Idling first lets a start posted to the looper be recorded before the queue is read. The
    // class check pins down the order in which services must start.
    idle();
    Intent intent = app.getNextStartedService();
    assertNotNull("no service started", intent);
    assertEquals(service.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Hands the next started intent to its service: the two bound ones, or a fresh IntentService. */
  @SuppressWarnings("unchecked")
  private void run(Class<?> service) {
    Intent intent = started(service);
    if (service == AudioService.class) {
      audio.onStartCommand(intent, 0, 1);
    } else if (service == AudioCacheService.class) {
      cache.onStartCommand(intent, 0, 1);
    } else {
      Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
    }
    idle();
  }

  /** Hands every intent started so far (and those they start) to its service. Binding records one too. */
  private void runAll() throws ClassNotFoundException {
    idle();
    // The loop only peeks, because run consumes the intent through started(). Intents started
    // while one is handled join the queue and are handled in the same loop.
    for (Intent intent; (intent = app.peekNextStartedService()) != null; ) {
      run(Class.forName(intent.getComponent().getClassName()));
    }
  }

  private <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
    // setup takes the activity through create, start, postCreate, resume and visible. The
    // controller is kept so tearDown can stop and destroy it.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    activities.add(controller);
    idle();
    return controller.get();
  }

  /** The list screen, with its feed loaded or expanded by the playlist manager. */
  private Podcast27247 launchList(boolean expands) {
    // The list screen starts the playlist manager once. When no list was saved, handling that
    // intent starts a second one that expands the feed. When a list was saved, the first run loads
    // it and starts nothing more.
    Podcast27247 list = launch(Podcast27247.class, null);
    run(Podcast27247_PlaylistManager.class);
    if (expands) {
      run(Podcast27247_PlaylistManager.class);
    }
    return list;
  }

  private static String text(android.app.Activity activity, int id) {
    // Throws ClassCastException if the id is not a TextView.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The episode screen on the first episode, as a tap on the list opens it, with its services bound. */
  private Podcast27247_Episode openFirstEpisode() throws Exception {
    Podcast27247 list = launchList(true);
    ListView listView = (ListView) list.findViewById(R.id.episode_list);
    // Robolectric does not launch the activity that the click starts. The test reads the recorded
    // intent back, checks it names item 0, and launches the episode screen with that same intent.
    shadowOf(listView).performItemClick(0);
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast27247_Episode.class.getName(), intent.getComponent().getClassName());
    assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));
    Podcast27247_Episode episode = launch(Podcast27247_Episode.class, intent);
    // Handles the intents recorded while the episode screen set up and bound its services.
    runAll();
    return episode;
  }

  /** The audio screen's list, as the service plays it from its track at index. */
  private void playTheAudioList(int index) {
    String track = ContentServer.BASE_URL + "track1.mp3";
    // A second list with another id, where both entries point at track1.mp3. It is set on the
    // service directly, so tests can check that the episode screen ignores playback of a list that
    // is not its own.
    audio.setPlaylist(new Playlist.PlaylistExpander("Audio217936/playlist_0", null).withResources(new String[] {track, track},
        new String[] {"Track one", "Track two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
    // index selects the track through the TRACK_INDEX extra: 0 or 1.
    audio.onStartCommand(new Intent(P + "audio.action.PLAY", null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
    idle();
  }

  @Test
  public void listsTheServedFeedAndLoadsTheSavedListNextTime() {
    Podcast27247 list = launchList(true);
    ListView listView = (ListView) list.findViewById(R.id.episode_list);
    assertEquals(2, listView.getCount());
    View row = listView.getAdapter().getView(1, null, listView);
    assertEquals("Episode one", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
    // The date text only has to contain the year, which keeps the check independent of locale
    // formatting.
    assertTrue(((TextView) row.findViewById(R.id.date_text)).getText().toString().contains("2025"));
    assertEquals(View.GONE, list.findViewById(R.id.episode_list_empty).getVisibility());

    // The expanded list was saved: a new start loads it and expands nothing.
    Podcast27247_PlaylistManager.setCurrentPlaylist(null);
    Podcast27247 again = launchList(false);
    assertEquals(2, ((ListView) again.findViewById(R.id.episode_list)).getCount());
    // Loading the saved list is a single manager run: no further service is started.
    assertNull(app.getNextStartedService());
  }

  @Test
  public void aPlayFromANotificationWaitsForTheListAndPlaysTheEpisodeOnceItIsExpanded() throws Exception {
    // An empty list that carries the podcast's id, as a notification sends it before the feed is
    // known.
    Playlist list = new Playlist.PlaylistExpander("Podcast27247/playlist_0", null).build();
    Podcast27247.createPlayIntent(context, list, 0, "Episode two", 1).send();
    runAll();
    // With no expanded list yet, the play waits and nothing plays.
    assertFalse(audio.isPlaying());
    // The list screen finds no saved list and has the manager expand the feed.
    launchList(true);
    // Covers the 100 ms preparation delay set in setUp.
    idleFor(100);
    assertTrue(audio.isPlaying());
    assertEquals(EPISODE_ONE, audio.getCurrentItem().uri);
  }

  @Test
  public void aTapOpensTheEpisodeWithItsDetails() throws Exception {
    Podcast27247_Episode episode = openFirstEpisode();
    assertEquals("Episode two", text(episode, R.id.title_text));
    // The position is 1-based: item 0 of 2 reads "1 of 2".
    assertEquals("1 of 2", text(episode, R.id.track_text));
    assertTrue(text(episode, R.id.date_text).contains("2025"));
    assertEquals("The second placeholder episode.", text(episode, R.id.description_text));
    assertEquals("0:03", text(episode, R.id.time_total));

    // The audio screen's list moving on to its second track leaves this episode shown.
    playTheAudioList(1);
    assertEquals("Episode two", text(episode, R.id.title_text));
    assertEquals("1 of 2", text(episode, R.id.track_text));

    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void playStreamsTheEnclosureThenPauseBlinksTheTimeAndPlayOrStopReplacesPaused() throws Exception {
    Podcast27247_Episode episode = openFirstEpisode();
    episode.findViewById(R.id.play).performClick();
    runAll();
    // Right after play the player is still preparing, so the status reads buffering until
    // idleFor(100) lets the preparation finish.
    assertEquals(context.getString(R.string.buffering), text(episode, R.id.status_text));
    idleFor(100);
    assertTrue(audio.isPlaying());
    assertEquals(EPISODE_ONE, audio.getCurrentItem().uri);
    assertEquals("Streaming", text(episode, R.id.status_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

    episode.findViewById(R.id.pause).performClick();
    runAll();
    assertTrue(audio.isPaused());
    assertEquals("Paused", text(episode, R.id.status_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    View time = episode.findViewById(R.id.time_current);
    // While paused, the current time toggles visibility every 500 ms: invisible after the first
    // 500 ms, visible again after 1000 ms.
    idleFor(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    idleFor(500);
    assertEquals(View.VISIBLE, time.getVisibility());

    // Play again streams on; a long press offers no "Stream" for the track that streams.
    episode.findViewById(R.id.play).performClick();
    runAll();
    assertTrue(audio.isPlaying());
    assertEquals("Streaming", text(episode, R.id.status_text));
    // performLongClick returns true only if the long press was handled. Here it opens a dialog
    // whose list entries are MenuItem objects.
    assertTrue(episode.findViewById(R.id.pause).performLongClick());
    idle();
    ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    assertTrue(entries.getCount() > 0);
    for (int i = 0; i < entries.getCount(); i++) {
      assertNotEquals(context.getString(R.string.audio_context_menu_stream), ((MenuItem) entries.getItem(i)).getTitle().toString());
    }

    // Pause, then Stop from the options menu clears the status line.
    episode.findViewById(R.id.pause).performClick();
    runAll();
    // Stop is chosen from the paused state, and the status line becomes the empty string.
    shadowOf(episode).clickMenuItem(R.id.stop);
    runAll();
    assertTrue(audio.isStopped());
    assertEquals("", text(episode, R.id.status_text));
  }

  @Test
  public void theEpisodeShowsWhereItWasLeftAfterARestartOrAnotherTracksStopAndPlayResumesThere() throws Exception {
    // What the cache saved before the app's process ended: the first episode left at 0:02.
    AudioCacheMap saved = new AudioCacheMap(10, null);
    // The value 2000 given to setPriority is what the screen shows as 0:02, and where play
    // resumes: the position checked at the end is at least 2000 ms.
    saved.setPriority(EPISODE_ONE, 2000);
    // Written before the screen opens, so the cache reads it as it starts.
    AudioCacheSaver.write(context, "audio_cache.dat", saved);
    Podcast27247_Episode episode = openFirstEpisode();
    assertEquals("0:02", text(episode, R.id.time_current));
    // Another list's track that plays and stops leaves the saved position shown.
    playTheAudioList(0);
    // startId 2 follows the PLAY that playTheAudioList sent with startId 1.
    audio.onStartCommand(new Intent(P + "audio.action.STOP", null, context, AudioService.class), 0, 2);
    idle();
    assertEquals("0:02", text(episode, R.id.time_current));
    episode.findViewById(R.id.play).performClick();
    runAll();
    idleFor(100);
    assertTrue(audio.isPlaying());
    assertTrue(String.valueOf(audio.getCurrentPosition()), audio.getCurrentPosition() >= 2000);
  }

  /** The episode screen in download mode; lines records its status line at each download progress. */
  private Podcast27247_Episode openInDownloadMode(final List<String> lines, String enclosure) throws Exception {
    // commit writes the preference synchronously, so the episode screen reads the download mode as
    // it opens.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
    final Podcast27247_Episode episode = openFirstEpisode();
    // Registered after the screen's receiver, so it sees what the screen has just shown.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Each line is the status text, a space, and the bar's visibility as an int. For example
        // "Downloading … 0", because View.VISIBLE is 0.
        lines.add(text(episode, R.id.status_text) + " " + episode.findViewById(R.id.download_progress).getVisibility());
      }
    };
    receivers.add(receiver);
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    // An IntentFilter matches only if every category of the broadcast is in the filter. The
    // default category is added so progress broadcasts that carry it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    if (enclosure != null) {
      // The enclosure is replaced on the in-memory list before the click, so the download fetches
      // that URL.
      Podcast27247_PlaylistManager.getCurrentPlaylist().getItem(0).uri = enclosure;
    }
    episode.findViewById(R.id.play).performClick();
    return episode;
  }

  @Test
  public void downloadModeDownloadsWithProgressThenPlaysFromTheCacheAndDeleteRemovesTheFile() throws Exception {
    List<String> lines = new ArrayList<>();
    Podcast27247_Episode episode = openInDownloadMode(lines, null);
    // FileDownloader runs through handleIntent on this thread, so the whole download and its
    // progress broadcasts happen inside this call.
    runAll();
    assertTrue(lines.toString(), lines.get(0).startsWith("Downloading "));
    File file = new File(cache.getFilePath(EPISODE_ONE));
    assertTrue(file.exists());
    assertEquals("Downloaded", text(episode, R.id.status_text));
    // Download mode only downloads. Playing takes the second tap below.
    assertFalse(audio.isPlaying());

    episode.findViewById(R.id.play).performClick();
    runAll();
    idleFor(100);
    assertTrue(audio.isPlaying());
    assertEquals(EPISODE_ONE, audio.getCurrentItem().uri);
    // Play comes from the cached file, not from the stream.
    assertTrue(audio.isPlayingLocally());
    assertEquals("Playing", text(episode, R.id.status_text));

    shadowOf(episode).clickMenuItem(R.id.delete);
    // The delete runs off the main thread; the screen hears of it once the file is gone.
    String deleted = context.getString(R.string.status_deleted);
    // The delete runs on another thread, so the test polls with await until both the file and the
    // status have changed.
    await(() -> !file.exists() && deleted.equals(text(episode, R.id.status_text)));
    assertEquals(context.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cancelDuringTheDownloadEndsInCancelled() throws Exception {
    // An enclosure that trickles, so the download is still running when cancelled.
    HttpServer slow = TricklingServer.start();
    // About 1 MB sent at 1000 bytes per 10 ms, roughly 10 s, so the cancel lands while the
    // download is still running.
    String enclosure = TricklingServer.url(slow);
    try {
      List<String> lines = new ArrayList<>();
      Podcast27247_Episode episode = openInDownloadMode(lines, enclosure);
      // Built by hand rather than through run(), because handleIntent would block until the
      // download ended. onStartCommand instead queues the intent on the service's worker thread.
      IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
      downloader.get().onStartCommand(started(FileDownloader.class), 0, 1);
      await(() -> !lines.isEmpty());
      assertTrue(lines.get(0), lines.get(0).matches("Downloading .* of .* " + View.VISIBLE));

      shadowOf(episode).clickMenuItem(R.id.cancel_download);
      // The cancel goes to the same instance as the running download, with startId 2.
      downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
      String cancelled = context.getString(R.string.cache_status_cancelled);
      await(() -> cancelled.equals(text(episode, R.id.status_text)));
      assertEquals(CacheItem.Status.CANCELLED, cache.getItemStatus(enclosure));
      // The partly written file is removed as well.
      assertFalse(new File(cache.getFilePath(enclosure)).exists());
      downloader.destroy();
    } finally {
      // Runs even when an assertion fails. The server's pending writes then fail, and its handler
      // swallows the error.
      slow.stop(0);
    }
  }

  @Test
  public void downloadAndPlayHasTheCacheSendTheListsPlayIntentWhenDone() throws Exception {
    Podcast27247_Episode episode = openFirstEpisode();
    // Menu item id 11 is handed straight to the handler, so no context menu is shown.
    episode.onContextItemSelected(new RoboMenuItem(11));
    runAll();
    idleFor(100);
    assertTrue(cache.hasFile(EPISODE_ONE));
    assertTrue(audio.isPlaying());
    // The service plays item 0 of the podcast's list once the cache has the file.
    assertEquals(0, audio.currentTrackIndex);
  }
}
