/*
 * Opens the PodcastPreferences activity and checks that its DEFAULT_PLAY_MODE list preference
 * shows the chosen mode as its summary, that getDefaultPlayMode reads the same choice back, and
 * that the up button finishes the activity.
 */
package com.ralsator.sourateyasinraadalkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeSummaryFollowsTheChoiceAndUpCloses() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // Pending main-looper work is run so that the preference fragment is in place before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferences activity = controller.get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        // Without a stored choice the mode is STREAM, and its label is the summary.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The value is stored as the enum name, which is what getDefaultPlayMode is expected to
        // read back.
        playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());

        // android.R.id.home is the item the action bar's up button sends.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
