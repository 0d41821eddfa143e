/*
 * Gives every screen the same start-up order: super.onCreate, the subclass's layout, the theme's
 * toolbar colours, the toolbar with its Up arrow, then a task posted to the decor view. The
 * boolean hooks default to false and the parent list to empty, so a subclass that overrides
 * nothing gets no toolbar and no Up. toolbarTextColor is filled in onCreate and read later by the
 * posted task and by menu tinting, so both see -1 when the theme names no toolbar theme.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the screen through the setContentView() hook,
 * installs its Toolbar (id toolbar) when isToolbarEnabled(), then posts onToolbarSwatchReady (the
 * toolbar's theme colours) and onDelayedAdLoad(), which run once the subclass's onCreate is done. Up is shown
 * when isParentReachable() and closes the screen, back to the parent listed in
 * getParentClassNamesArray() that opened it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent screen to go up to.
     */
    public static class ParentNavigation {
        /**
         * True when another screen of the app lies under this one in its task and the screen lists
         * parent classes. The navigation style ("material") needs nothing more.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // A task root has nothing below it in its task, so finishing on Up would leave the app
            // instead of showing a parent; Up is then not offered.
            if (activity.isTaskRoot()) {
                return false;
            }
            // An app screen needs at least one listed parent; the default empty list gives false.
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                return parents != null && parents.length > 0;
            }
            // Any other kind of activity has no parent list to check and is taken as reachable.
            return true;
        }
    }

    /**
     * Stays -1 when the theme sets no toolbar theme; menu tinting and onToolbarSwatchReady treat
     * -1 as no colour.
     */
    private int toolbarTextColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, or the toolbar is not yet in the view tree.
        setContentView();
        final int toolbarColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
        int theme = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
        // 0 means the app theme names no toolbar theme.
        if (theme != 0) {
            toolbarTextColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemeResource(this, theme));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no view of id toolbar gets no support action bar here, and
            // setToolbarTitle then falls back to the activity title.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // Both run once the subclass's onCreate has built the rest of the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Skips both calls when the screen was finished during onCreate, before the posted
                // task ran.
                if (!isFinishing()) {
                    onToolbarSwatchReady(toolbarColor, toolbarTextColor);
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Lays out the screen; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names, relative to the package, of the screens this one may be opened from.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /**
     * Called after onCreate with the toolbar background and text colours of the theme; -1 stands
     * for a colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    /**
     * Runs once after onCreate, on the main thread, when the screen is laid out.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Without a support action bar, as when isToolbarEnabled is false, the title goes to the
     * activity itself.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes a subclass's options menu. With tintIcons the item icons take the toolbar's text
     * colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbarTextColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own drawable state, so the tint does not spread
                    // to other uses of the same drawable resource.
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of starting its parent, so the screen beneath it in the
        // task, the one that opened it, shows again; isReachable's task-root check keeps this from
        // leaving the app.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
