/*
 * Tests AudioCacheService under Robolectric against two local HTTP servers: one serves whole
 * files, and a trickling one keeps a download running long enough to cancel it. The service hands
 * its work to helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) by starting them. Each test takes those intents off the shadow application in
 * the order they were started and runs them by hand, then idles the main looper so the local
 * broadcasts arrive. A single listener records every cache and downloader broadcast in order, and
 * snapshots the download notification's progress at each progress broadcast. Teardown destroys
 * every service and removes the listener.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every broadcast action and extra key in these tests is built by appending a suffix to this
     * prefix.
     */
    private static final String P = "com.ralsator.sourateyasinraadalkurdi.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * The test compares this URL's cached bytes with stubs/content/track1.mp3, so the server must
     * serve that file unchanged.
     */
    private static final String TRACK = ContentServer.BASE_URL + "track1.mp3";
    /**
     * Shared by every test: started once before the class and stopped once after it.
     */
    private static HttpServer slow;

    /**
     * Every broadcast the listener saw, in arrival order; last() and statuses() scan it, and tests
     * clear it to look at only a later phase.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One [progress, max] pair per PROGRESS broadcast, read from the notification as it stood at
     * that moment.
     */
    private final List<int[]> progressShown = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Stays null until the first startCacheService, which sets it together with app.
     */
    private BroadcastReceiver receiver;
    private ShadowApplication app;

    @BeforeClass
    public static void startServers() throws Exception {
        ContentServer.start();
        slow = TricklingServer.start();
    }

    @AfterClass
    public static void stopServer() {
        slow.stop(0);
    }

    /** Registered after the first service's receivers, so it sees what they have done. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        // The seven AudioCache actions; the three FileDownloader actions follow.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // An intent matches a filter only when the filter lists every category the intent carries,
        // so broadcasts with the default category need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The service's receiver, registered first, has just updated the notification.
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    // For a finished download, the last pair should show the file length as both
                    // progress and max.
                    progressShown.add(new int[] {n.extras.getInt(Notification.EXTRA_PROGRESS), n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
                }
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test: the services' receivers and ours must go. */
    @After
    public void stopServices() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private AudioCacheService startCacheService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        // Only the first service sets up the listener, so a test that starts a second service
        // still has exactly one receiver.
        if (receiver == null) {
            app = shadowOf(RuntimeEnvironment.getApplication());
            listen();
        }
        return services.get(services.size() - 1).get();
    }

    /** The next intent the app started for the given service (startService or startForegroundService). */
    private Intent started(Class<?> service) {
        // getNextStartedService removes the intent it returns, so repeated calls step through the
        // starts in order; an empty queue fails the test.
        Intent intent = app.getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends android.app.IntentService> void run(Class<T> service) {
        Intent intent = started(service);
        // handleIntent runs onHandleIntent on the test thread, so the work is done before idle()
        // delivers the broadcasts it posted.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds for work that runs on other threads, idling the looper between
     * polls so that work's broadcasts reach the listener.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Returns the latest broadcast with the action (the part after P), or null if none was seen;
     * callers that dereference it fail on null.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The order in which one key's statuses were announced, taken from STATUS_CHANGE broadcasts
     * whose FILE extra equals the key.
     */
    private List<CacheItem.Status> statuses(String key) {
        List<CacheItem.Status> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                list.add(CacheItem.Status.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return list;
    }

    /**
     * Expects downloadFile to accept the URL and to start exactly one FileDownloader. Returns the
     * cache path even when the download failed, which the error test relies on.
     */
    private String download(AudioCacheService service, String url) {
        assertTrue(service.downloadFile(url, false));
        run(FileDownloader.class);
        return service.getFilePath(url);
    }

    @Test
    public void downloadFileFetchesTheFileThenFindsItInTheCache() throws Exception {
        AudioCacheService service = startCacheService();
        String url = TRACK;
        assertTrue(service.downloadFile(url, false));
        // The item is QUEUED and the service is in the foreground before the downloader has run.
        assertEquals(CacheItem.Status.QUEUED, service.getItemStatus(url));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        run(FileDownloader.class);

        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses(url));
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        byte[] served = Files.readAllBytes(new File("stubs/content/track1.mp3").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.getFilePath(url).startsWith(service.getCacheDirectory()));
        assertTrue(service.hasFile(url));
        // For a file of N bytes, the notification's final state must read N of N.
        int[] lastProgress = progressShown.get(progressShown.size() - 1);
        assertEquals(served.length, lastProgress[0]);
        assertEquals(served.length, lastProgress[1]);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the list lets last() see only the second request's broadcasts.
        received.clear();
        assertTrue(service.downloadFile(url, false));
        idle();
        assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(url));
        // A cache hit starts no downloader and leaves the status READY, not DOWNLOADED.
        assertNull(app.getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteCachedFileRemovesTheFileOrSaysWhyNot() throws Exception {
        AudioCacheService service = startCacheService();
        String url = TRACK;
        File file = new File(download(service, url));
        assertTrue(file.delete());
        // A non-empty directory in its place cannot be deleted: the error names the key and path.
        File blocker = new File(file, "x");
        assertTrue(blocker.mkdirs());
        assertTrue(service.deleteCachedFile(url));
        // The error arrives asynchronously, so the test polls for it instead of idling once.
        await(() -> last("AudioCache.broadcast.ERROR") != null);
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(FROM_URI));
        assertEquals(service.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After a failed delete the service still counts the file as cached.
        assertTrue(service.hasFile(url));

        assertTrue(blocker.delete());
        assertTrue(service.deleteCachedFile(url));
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
        // A successful delete sets the item back to READY.
        assertEquals(CacheItem.Status.READY, service.getItemStatus(url));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        AudioCacheService service = startCacheService();
        // The trickling server keeps this download running while the test cancels it.
        String url = TricklingServer.url(slow);
        assertTrue(service.downloadFile(url, false));
        Intent request = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // Unlike handleIntent, onStartCommand passes the intent to the IntentService's worker
        // thread, so the download runs in the background while the test goes on.
        downloader.onStartCommand(request, 0, 1);
        await(() -> service.getItemStatus(url) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload starts FileDownloader again. That intent goes to the same running
        // instance with start id 2.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        await(() -> service.getItemStatus(url) == CacheItem.Status.CANCELLED);
        // Both of the episode screen's readers get the key they read.
        assertEquals(url, last("FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
        // The last status is CANCELLED, and neither the final file nor its .part file remains.
        assertEquals(CacheItem.Status.CANCELLED, statuses(url).get(statuses(url).size() - 1));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrARefusedTypeEndsInError() throws Exception {
        AudioCacheService service = startCacheService();
        // One URL the server answers with 404 and one it serves as text/html; the error message
        // must name "404" or "text/html" to match.
        for (String url : new String[] {ContentServer.BASE_URL + "missing.mp3", ContentServer.BASE_URL + "7.html"}) {
            received.clear();
            download(service, url);
            assertEquals(CacheItem.Status.ERROR, service.getItemStatus(url));
            String message = last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(url.endsWith("missing.mp3") ? "404" : "text/html"));
            // The cache's own ERROR broadcast passes on the downloader's message unchanged.
            assertEquals(message, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(service.hasFile(url));
        }
    }

    @Test
    public void aSavedCacheFileLoadsBackWithTheSameEntries() throws Exception {
        AudioCacheService service = startCacheService();
        // Selecting a file starts AudioCacheLoader, which runs before any download so the map for
        // saved.dat exists.
        service.selectFileToPlay("saved.dat");
        run(AudioCacheLoader.class);
        String url = TRACK;
        String path = download(service, url);
        // An entry with only a priority and a status, and no downloaded file.
        service.setItemStatusWithPriority("http://localhost/b.mp3", 1234, CacheItem.Status.PAUSED);
        // The download's end saved the active file (the saver reads the map when it runs).
        run(AudioCacheSaver.class);
        assertEquals("saved.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Clears the registered map for saved.dat before a second service loads the same name.
        AudioCacheService.registerMap("saved.dat", null);

        AudioCacheService fresh = startCacheService();
        fresh.selectFileToPlay("saved.dat");
        run(AudioCacheLoader.class);
        assertEquals("saved.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(fresh.hasFile(url));
        assertEquals(path, fresh.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItemStatus(url));
        // The priority and the PAUSED status survive the write and the read.
        assertEquals(1234, fresh.getPriority("http://localhost/b.mp3"));
        assertEquals(CacheItem.Status.PAUSED, fresh.getItemStatus("http://localhost/b.mp3"));
    }

    @Test
    public void mergeFileTakesInTheOtherFileAndDeletesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The other file is written directly, holding one STOPPED entry at priority 500.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("http://localhost/other.mp3", 500, CacheItem.Status.STOPPED);
        AudioCacheSaver.write(context, "other.dat", other);

        AudioCacheService service = startCacheService();
        service.selectFileToPlay("active.dat");
        run(AudioCacheLoader.class);
        service.setPriority("http://localhost/mine.mp3", 42);
        service.mergeFile("other.dat");
        // mergeFile starts a loader for other.dat, and that loader reports other.dat in its LOADED
        // broadcast.
        run(AudioCacheLoader.class);

        assertEquals("other.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(500, service.getPriority("http://localhost/other.mp3"));
        assertEquals(CacheItem.Status.STOPPED, service.getItemStatus("http://localhost/other.mp3"));
        // The active map's own entry remains after the merge.
        assertEquals(42, service.getPriority("http://localhost/mine.mp3"));
        assertNull(AudioCacheService.findMap("other.dat"));
        // The merged file is deleted asynchronously, so the test polls until it is gone.
        await(() -> !context.getFileStreamPath("other.dat").exists());
        service.mergeFile("other.dat");
        // Merging a name that no longer exists starts no service.
        assertNull(app.getNextStartedService());
    }
    @Test
    public void aDownloadEndingAfterAnotherFileIsSelectedIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = startCacheService();
        service.selectFileToPlay("first.dat");
        run(AudioCacheLoader.class);
        String url = TRACK;
        assertTrue(service.downloadFile(url, false));
        Intent request = started(FileDownloader.class);
        // The active file changes after the download was queued but before the downloader runs.
        service.selectFileToPlay("second.dat");
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();
        // run() checks each class name, so these must have been started in exactly this order:
        // saver, loader, updater.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        run(AudioCacheUpdater.class);

        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        // Read straight from disk, so the entry must have been saved into first.dat itself.
        AudioCacheMap first = AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "first.dat");
        assertTrue(first.hasFile(url));
        assertTrue(new File(first.getFilePath(url)).exists());
        // The newly selected file's map does not contain the download.
        assertFalse(service.hasFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
