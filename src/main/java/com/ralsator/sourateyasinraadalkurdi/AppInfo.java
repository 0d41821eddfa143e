/*
 * Derives fallback values from the app's own label and theme, reading them afresh on every call.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;

/**
 * Facts about the app that the screens fall back on.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * What a share says when there is no track to name: the app's label. The hint (see
     * defaultToolbarTheme) does not change it.
     */
    public static String defaultShareText(Context context, int hint) {
        // The label is the manifest's application label, resolved into text through the package
        // manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app theme's toolbar theme (attr toolbar_theme), 0 when it sets none.
     */
    public static int defaultToolbarTheme(Context context) {
        return ThemeAttributes.resolveToolbarTheme(context, R.attr.toolbar_theme);
    }
}
