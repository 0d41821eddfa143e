/*
 * Runs the Audio217936 screen end to end. After each user action, host.settle() runs the services
 * the screen started and delivers their broadcasts, and the checks then read views, toasts,
 * dialogs and started intents. In setUp, ShadowMediaPlayer is given each track's length, and the
 * bar's total times come from these lengths. contextItem and choose share the open dialog and
 * entry index, so choose must follow contextItem. tearDown pauses, stops and destroys the activity
 * and finishes the host; one test calls it partway through to relaunch from scratch.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The audio screen as the app runs it: launched through Robolectric, with AudioService bound and
 * the services it starts run by AppHost, and the tracks served by the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Replaced by a new AppHost when a test relaunches the screen.
     */
    private AppHost host;
    private ActivityController<Audio217936> controller;
    /**
     * Set by contextItem and read by choose.
     */
    private AlertDialog contextMenu;
    private int contextIndex;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        host = new AppHost();
        // What decoding the stand-in files gives: 8 kbps MP3, so one millisecond per byte.
        for (String name : new String[] { "track1.mp3", "stream.mp3", "track2.mp3", "track3.mp3" }) {
            long length = new File("stubs/content/" + name).length();
            // MediaInfo takes the duration in milliseconds (here the file length, so a 2,500-byte
            // file lasts 2,500 ms) and a 10 ms prepare delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ContentServer.BASE_URL + name),
                    new ShadowMediaPlayer.MediaInfo((int) length, 10));
        }
    }

    @After
    public void tearDown() {
        // Uses whichever controller launch created last, so a test that relaunched tears down its
        // second screen here.
        controller.pause().stop().destroy();
        host.finish();
    }

    private Audio217936 launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the host
        // settles.
        controller = Robolectric.buildActivity(Audio217936.class).setup();
        host.settle();
        return controller.get();
    }

    private static View row(Audio217936 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be asked for.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertIndicator(Audio217936 screen, int position, int drawable) {
        ImageView indicator = (ImageView) row(screen, position).findViewById(R.id.track_row_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Checks the indicator by the resource id the drawable was created from.
        assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    private void click(Audio217936 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Long-presses a row and returns the entry with the title in the context menu it opens. */
    private MenuItem contextItem(Audio217936 screen, int position, String title) {
        assertTrue(row(screen, position).performLongClick());
        // The long press queues the dialog; idling shows it so getLatestDialog finds it.
        shadowOf(Looper.getMainLooper()).idle();
        contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = contextMenu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The menu's entries are the MenuItems themselves; the index is kept for choose().
            MenuItem item = (MenuItem) entries.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                contextIndex = i;
                return item;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Taps the entry contextItem found. */
    private void choose() throws Exception {
        // Taps the entry by its position in the dialog's list.
        shadowOf(contextMenu).clickOnItem(contextIndex);
        host.settle();
    }

    @Test
    public void launchListsTheExpandedResourceTracksAndTheControlsBar() throws Exception {
        Audio217936 screen = launch();
        String[] titles = { "Track one", "Live stream", "Track two", "Track three" };
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.track_row_title));
        }
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

        // Refresh expands the list again through the manager.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // peek leaves the intent queued so that settle() runs it.
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertTrue(expand.getAction(), expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.settle();
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // After the refresh, the manager's stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio217936_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aTapPlaysTheRowAndTheBarFollowsNextPreviousAndPause() throws Exception {
        Audio217936 screen = launch();
        View bar = screen.findViewById(R.id.music_controls);
        // Position 2 is "Track two" in the launched order.
        row(screen, 2).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Track two", text(bar, R.id.track_title));
        // Its total time comes from the media info set in setUp.
        assertEquals("0:02", text(bar, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The playing row shows the play icon; after pause it shows the pause icon.
        assertIndicator(screen, 2, android.R.drawable.ic_media_play);

        click(screen, R.id.next);
        assertEquals("Track three", text(bar, R.id.track_title));
        assertEquals("0:03", text(bar, R.id.time_total));
        click(screen, R.id.prev);
        assertEquals("Track two", text(bar, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertIndicator(screen, 2, android.R.drawable.ic_media_pause);
        // Rows other than the current one keep their indicator hidden.
        assertEquals(View.INVISIBLE, row(screen, 3).findViewById(R.id.track_row_indicator).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndPersistAcrossARestart() throws Exception {
        Audio217936 screen = launch();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap moves repeat one step: single, all, off, then back to single, so the screen is
        // left on single.
        String[] repeats = { "Repeating current song", "Repeating all songs", "Repeat is off", "Repeating current song" };
        for (String expected : repeats) {
            click(screen, R.id.indicator_repeat);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        // A full teardown, a new host and a new launch: the modes seen afterwards can only come
        // from what was stored.
        tearDown();
        host = new AppHost();
        screen = launch();
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingAsText() throws Exception {
        Audio217936 screen = launch();
        row(screen, 0).performClick();
        host.settle();
        // Calls onOptionsItemSelected with the toolbar's real share item rather than clicking it.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is "Listening to", the title, then the track's URL.
        assertEquals("Listening to Track one " + ContentServer.BASE_URL + "track1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        Audio217936 screen = launch();
        // Position 1 is the live stream.
        contextItem(screen, 1, "Track info");
        choose();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The status page is fetched off the main thread. This polls up to 100 times, 50 ms apart
        // (about 5 seconds), and reads the newest dialog again each time in case the one first
        // shown was replaced.
        for (int i = 0; i < 100 && dialog.findViewById(R.id.shoutcast_text) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        View info = dialog.findViewById(R.id.scrollview);
        assertNotNull("track info dialog", info);
        // The dialog joins its lines with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Placeholder song - Placeholder artist", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "1 of 2 listeners" + nl + "Peak listeners: 3" + nl
                + "Max listeners: 100" + nl + "Bitrate: 8 kbps", text(info, R.id.shoutcast_text));
        // The artist line is hidden for the stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aScreenRecreatedWhileAnAssetTracksInfoIsFetchedShowsWhatTheTrackKnows() throws Exception {
        Audio217936 screen = launch();
        // The fetch in flight is for an asset track; the new screen's playlist is still loading.
        screen.pendingItem = new AudioItem("track1.mp3", "Track one", "A track in the app.", TrackType.ASSET);
        controller.recreate();
        // What the platform's restore of the managed progress dialog does (Robolectric's showDialog
        // keeps none to restore).
        Audio217936 fresh = controller.get();
        // onCreateDialog and then onPrepareDialog for the same id, the order in which a managed
        // dialog is built and prepared.
        fresh.onPrepareDialog(Audio217936.DIALOG_GET_TRACK_INFO, fresh.onCreateDialog(Audio217936.DIALOG_GET_TRACK_INFO));
        shadowOf(Looper.getMainLooper()).idle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertNotNull("track info dialog", info);
        assertEquals("Track one", text(info, R.id.title_text));
    }

    /** The device's media store, as far as setting a sound needs it: rows get ids, audio type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read what the app inserted; each insert overwrites them.
         */
        static ContentValues lastValues;
        static Uri lastUri;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            lastValues = values;
            // Every insert is given id 1 under the URI it was inserted into.
            lastUri = ContentUris.withAppendedId(uri, 1);
            return lastUri;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every URI as MP3 audio.
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Has no rows to return.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setAsNotificationSoundSetsTheTrackThroughSetRingtoneService() throws Exception {
        // Registered under "media", MediaStore's authority, so the app's inserts reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The copy to shared storage needs both the write permission and mounted storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio217936 screen = launch();
        contextItem(screen, 0, "Set as notification sound");
        choose();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.mp3");
        // The copy has the same length as the served file.
        assertEquals(new File("stubs/content/track1.mp3").length(), copy.length());
        assertEquals(copy.getAbsolutePath(), MediaStoreStandIn.lastValues.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaStoreStandIn.lastValues.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification sound is now the URI the provider returned.
        assertEquals(MediaStoreStandIn.lastUri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aPositionWithNoTrackShowsCouldNotGetSelectedItem() throws Exception {
        Audio217936 screen = launch();
        // The Share entry is used only for its group id.
        MenuItem share = contextItem(screen, 0, "Share");
        // Item id 99 belongs to no row, so the screen finds no selected item.
        RoboMenuItem noTrack = new RoboMenuItem(99);
        noTrack.setGroupId(share.getGroupId());
        screen.onContextItemSelected(noTrack);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }
}
