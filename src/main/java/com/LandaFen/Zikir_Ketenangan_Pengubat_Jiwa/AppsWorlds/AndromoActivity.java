/*
 * Gives every screen a shared lifecycle. onCreate lets the subclass set its layout, adopts the
 * layout's Toolbar as the action bar and shows Up when the subclass reports a reachable parent.
 * onPostCreate reports the toolbar's colour and queues the delayed ad load, onStart logs the
 * screen and onStop tells AdHelper. Up tries each class name from getParentClassNamesArray, in
 * order, against the PackageManager and reopens the first declared one before finishing.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the subclass's layout with its Toolbar as the action bar, Up to
 * the first parent screen the app declares, the common options-menu items (Preferences), the screen
 * logged to analytics and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen that Up can open. */
    public static class ParentChecker {
        /**
         * @param activity The screen; an AndromoActivity names its parents.
         * @param style    The screen's style name.
         * @return True when one of the screen's parent classes is declared in the app.
         */
        public boolean isReachable(Activity activity, String style) {
            // Reachable only for an AndromoActivity whose parent list has at least one declared
            // class; the style argument plays no part.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentComponent() != null;
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** @return The class names of the screens Up may go to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /** @return True when Up is shown. */
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be in place before findViewById can find R.id.toolbar; with no
        // toolbar, the action bar is whatever the theme supplies, possibly none.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // Read after setSupportActionBar, so Up lands on the adopted toolbar; with no action bar
        // at all, no Up is shown.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch; -1 when its background is not a plain colour.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Example: a plain red ColorDrawable background passes its ARGB int, while a gradient or
        // image background, or no toolbar, passes -1. Opaque white (0xFFFFFFFF) also equals -1, so
        // it reads the same as no colour. The text colour is always -1 here.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        // The ad is loaded again once the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The name is the kind plus the title, e.g. "MainActivity: Home"; nothing is sent while
        // analytics is off.
        Analytics.logScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Adds the common items to a screen's options menu.
     *
     * @param showPreferences Whether the Preferences item is added.
     * @return The Activity's own result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            inflater.inflate(R.menu.common_options_menu, menu);
        }
        // The super call runs even when Preferences is left out, so the result is always
        // AppCompatActivity's own.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unless this is a detail screen, the first declared parent is started with CLEAR_TOP,
        // which brings an existing instance forward and closes the screens above it. This screen
        // finishes either way, so with no parent Up just closes it.
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = getParentComponent();
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        } else if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** @return The first of getParentClassNamesArray() declared in the app, or null. */
    ComponentName getParentComponent() {
        // The first class name the PackageManager knows wins, so preferred parents go first; an
        // empty array yields null.
        for (String className : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, className);
            try {
                // Used only as an existence check: it throws NameNotFoundException for a class the
                // manifest does not declare, and the returned info is ignored.
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared; try the next one
            }
        }
        return null;
    }

    /** @return The screen's name in analytics. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** @return The screen's kind in analytics. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called after onCreate once the toolbar's colours are known.
     *
     * @param swatchColor The toolbar's colour, -1 when there is none.
     * @param textColor   The colour for text on it, -1 for the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** @return True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** @return True for a detail screen, which Up just closes. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** @return Whether the layout's Toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen is up, to load its ads again. */
    public void onDelayedAdLoad() {
    }
}
