/*
 * Resolves colours for toolbars and views. resolveToolbarTheme finds the style a theme attribute
 * points at, and getThemeResource opens that style's text and background colours as a TypedArray.
 * Exactly one of getTextColor or blendColor must then consume that array, since both recycle it.
 * resolveColor reads a single attribute from the context's own theme.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and from the toolbar theme (attr toolbar_theme).
 */
public final class ThemeAttributes {
    /**
     * Index 0 is the text colour and index 1 the background; getTextColor and blendColor read
     * these indexes.
     */
    private static final int[] TOOLBAR_ATTRS = { android.R.attr.textColorPrimary, R.attr.colorPrimary };

    private ThemeAttributes() {
    }

    /**
     * The style resource the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so resourceId names the style
        // itself.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The toolbar theme's text and background colours; getTextColor or blendColor reads and
     * releases them.
     */
    public static TypedArray getThemeResource(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, TOOLBAR_ATTRS);
    }

    /**
     * The toolbar theme's text colour, -1 when it has none.
     */
    public static int getTextColor(TypedArray attributes) {
        // The array is recycled here and must not be used after this call.
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }

    /**
     * The colour halfway between the toolbar theme's background and the given colour: the tint of
     * an inactive icon on that toolbar.
     */
    public static int blendColor(TypedArray attributes, int color) {
        // With no background in the style the given colour is used, so the blend returns that
        // colour unchanged. Example: background 0xFF000000 with colour 0xFFFFFFFF gives
        // 0xFF7F7F7F, since each colour channel is (0 + 255) / 2 = 127 and alpha stays 255.
        int background = attributes.getColor(1, color);
        attributes.recycle();
        return Color.argb(
                (Color.alpha(background) + Color.alpha(color)) / 2,
                (Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }

    /**
     * The colour the current theme gives the attribute, -1 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        // Uses the context's current theme, with no style resource, so only attributes that theme
        // sets resolve.
        TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }
}
