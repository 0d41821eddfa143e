/*
 * Answers whether a network is connected, using a shared static Context that must be set before
 * the first call; a missing ConnectivityManager or no active network both give false.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * The application context, set by AudioCacheService.onCreate. The cache map takes its
     * directory from it too.
     */
    static Context context;

    /**
     * False until a context is set, or when no network is connected.
     */
    public static boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null; isConnected also rules out a network that is still
        // connecting.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
