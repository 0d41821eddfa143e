package com.ralsator.sourateyasinraadalkurdi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary equal to its selected entry while the screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws if the preference manager does not exist yet.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());

        // replace the current screen and post a bind request if it changed
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;
        // The old screen is released before the new one is stored. The bind message is posted only
        // when the screen changed, and at most one is queued.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * The listener is registered only between onResume and onPause.
     */
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on resume because changes made while paused were not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);

        // Only list preferences get their summary updated; other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());
        }
    }
}
