package com.ralsator.sourateyasinraadalkurdi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): the screens call it where banner ads would
 * load, resume and stop. It shows no ads and leaves the ad container empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adContainer) {
    }

    public static void resume() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
