/*
 * Settings screen that hosts PodcastPreferencesFragment beneath a toolbar whose up button closes
 * the activity, plus a static helper that reads the default play mode from the default
 * SharedPreferences.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Returns the default playback mode currently selected in the Settings or the stream mode as default
     * if Settings aren't available.
     *
     * @return the default play mode currently selected in the Settings or the stream mode as default
     *     if Settings aren't available.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        // STREAM is returned when preferences are unavailable or the key is unset.
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String modeName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            // valueOf throws IllegalArgumentException for text that names no PlayMode, so the list
            // preference stored under this key must save exact enum constant names.
            mode = PlayMode.valueOf(modeName);
        }
        return mode;
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace clears whatever fragment already sits in the container, so a recreated activity
        // shows a single preferences fragment rather than two.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow simply finishes, returning to whichever screen opened the settings.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }
}
