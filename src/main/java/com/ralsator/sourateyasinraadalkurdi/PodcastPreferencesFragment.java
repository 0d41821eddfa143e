/*
 * Shows the settings from the podcast_preferences XML and keeps each list preference's summary
 * equal to its selected entry: the play-mode summary is filled in on resume, and while the
 * fragment is resumed a SharedPreferences listener refreshes the summary of any list preference
 * whose value changes.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with registering in onResume, so the listener runs only while
        // the fragment is in the foreground.
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry returns null when the stored value matches none of the list values, and
        // toString would then throw, so DEFAULT_PLAY_MODE needs a valid value or default.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those changes are ignored.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
