/*
 * Runs each intent through both playlist managers, Audio217936's and Podcast27247's, and checks
 * the local broadcasts they send back and the state they leave behind. A receiver registered
 * before each test records every broadcast as a short string, and run() starts a service, hands it
 * the intents and returns the list once the main looper has delivered them. The MANAGERS table
 * holds what differs per manager: the service class, the action prefix, the resource arrays, the
 * expected expanded size and accessors for the manager's current playlist. The expand test's three
 * runs share one file name, so its save, fresh load and stale load must happen in that order.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each test runs its intents through both managers, Audio217936's and Podcast27247's. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Common prefix of every extra key; unlike the action prefix it carries no manager name, so
     * one set of keys serves both managers.
     */
    private static final String EXTRA = "com.ralsator.sourateyasinraadalkurdi.PlaylistManager.extra.";

    /**
     * One row of the MANAGERS table; the tests use only these fields, so adding a manager means
     * adding a row.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Resource ids in the order files, titles, descriptions, types; expand() pairs them by
         * index with its extra names.
         */
        final int[] arrays;
        /**
         * Track count the current playlist must hold after expansion: 4 for Audio217936, 2 for
         * Podcast27247.
         */
        final int expandedSize;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<? extends IntentService> type, String name, int[] arrays, int expandedSize,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            // The trailing dot lets actions, broadcasts and the playlist id be appended directly;
            // status() strips it again to get the preferences name.
            this.prefix = "com.ralsator.sourateyasinraadalkurdi." + name + ".PlaylistManager.";
            this.arrays = arrays;
            this.expandedSize = expandedSize;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Audio217936_PlaylistManager.class, "Audio217936",
                    new int[] {R.array.Audio217936_track_files, R.array.Audio217936_track_titles,
                            R.array.Audio217936_track_descriptions, R.array.Audio217936_track_types},
                    4, Audio217936_PlaylistManager::setCurrentPlaylist, Audio217936_PlaylistManager::getCurrentPlaylist),
            new Manager(Podcast27247_PlaylistManager.class, "Podcast27247",
                    new int[] {R.array.Podcast27247_track_files, R.array.Podcast27247_track_titles,
                            R.array.Podcast27247_track_descriptions, R.array.Podcast27247_track_types},
                    2, Podcast27247_PlaylistManager::setCurrentPlaylist, Podcast27247_PlaylistManager::getCurrentPlaylist),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    /** The managers' broadcasts: the name after "broadcast.", then the status extra if any. */
    private final List<String> received = new ArrayList<>();
    /**
     * Kept across run() calls so a run with fresh set to false reuses the previous service; the
     * first run must be fresh, or this is null.
     */
    private IntentService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any test sends a load or expand intent.
        ContentServer.start();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            // All five broadcast names of both managers go into one filter, so a single receiver
            // sees whichever manager answers.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        // Every category on a broadcast must be in the filter for it to match, so the default
        // category is listed in case the managers set it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the part after "broadcast.", which is ten characters long, and appends the
                // status; for example, a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(action.substring(action.indexOf("broadcast.") + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(Manager manager, String action, String filename) {
        // Explicit intent aimed at the manager's own service class; a null filename still puts the
        // key in, as the CANCEL intents do.
        Intent intent = new Intent(manager.prefix + "action." + action, null, context, manager.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expand(Manager manager, String filename) {
        Intent intent = intent(manager, "EXPAND", filename);
        String[] names = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < names.length; i++) {
            intent.putExtra(EXTRA + names[i], manager.arrays[i]);
        }
        // With this set, a successful expand is expected to broadcast PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist template(Manager manager) {
        // Minimal current playlist for the expand intents; its id, the prefix followed by
        // "playlist", is what the load check later compares against.
        Playlist template = new Playlist();
        template.id = manager.prefix + "playlist";
        template.sourceId = template.id;
        return template;
    }

    /** Starts a new manager, or goes on with the last one, and hands it the intents. */
    private List<String> run(Manager manager, boolean fresh, Intent... intents) throws Exception {
        if (fresh) {
            // create() runs the service's onCreate before any intent reaches it.
            service = Robolectric.buildIntentService(manager.type).create().get();
        }
        // The same list is returned on every call, so a caller must assert on it before the next
        // run clears it.
        received.clear();
        for (Intent intent : intents) {
            if (intent.getAction().endsWith("action.CANCEL")) {
                // CANCEL goes in as a start request; the cancel test expects it to affect the LOAD
                // and EXPAND that are handled after it.
                service.onStartCommand(intent, 0, 1);
            } else {
                // onHandleIntent is protected, so it is called by reflection; that runs it
                // synchronously on the test thread, in intent order.
                Method onHandleIntent = manager.type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
        }
        // LocalBroadcastManager delivers broadcasts through the main looper, so it is idled before
        // the recorded list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private String status(Manager manager) {
        String name = manager.prefix.substring(0, manager.prefix.length() - 1);
        // Reads the STATUS the manager stored in preferences named after its prefix without the
        // trailing dot.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void loadWithoutASavedFileIsNotLoadedNotFound() throws Exception {
        for (Manager manager : MANAGERS) {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager, true, intent(manager, "LOAD", "none.json")));
        }
    }

    @Test
    public void expandSavesAndTheLoadIsFreshThenStalePastTheMaxAge() throws Exception {
        for (Manager manager : MANAGERS) {
            // Expanding works on the manager's current playlist, so the template is installed
            // first.
            manager.setCurrent.accept(template(manager));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, true, expand(manager, "saved.json")));
            assertEquals(manager.expandedSize, manager.current.get().size());

            // Clearing the current playlist means the size and id checks below can only pass if
            // LOAD installed the saved playlist.
            manager.setCurrent.accept(null);
            Intent load = intent(manager, "LOAD", "saved.json");
            // A max age of one minute is far longer than the time since the save, so the load is
            // reported FRESH.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager, true, load));
            assertEquals("FRESH", status(manager));
            assertEquals(manager.expandedSize, manager.current.get().size());
            assertEquals(manager.prefix + "playlist", manager.current.get().id);

            // The age is wall-clock time: a few milliseconds past a max age of one.
            Thread.sleep(5);
            // The same intent is reused with a one-millisecond max age, which the saved file now
            // exceeds, so loading is refused as STALE.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(manager, true, load));
        }
    }

    @Test
    public void emptyFileNameIsAnError() throws Exception {
        for (Manager manager : MANAGERS) {
            // An empty file name gives ERROR_LOADING rather than the NOT_FOUND that a missing file
            // gives.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(manager, true, intent(manager, "LOAD", "")));
        }
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(template(manager));
            // (Audio217936's manager then adds ERROR_EXPANDING.)
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                    run(manager, true, intent(manager, "CANCEL", null), intent(manager, "LOAD", "none.json"), expand(manager, "saved.json")).subList(0, 2));
        }
    }
}
