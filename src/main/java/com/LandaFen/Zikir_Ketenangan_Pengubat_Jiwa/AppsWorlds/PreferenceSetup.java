/*
 * Puts one switch on a settings fragment's screen: the analytics switch, stored under
 * enable_analytics_fa and on by default. setUp needs the fragment's PreferenceManager; it makes a
 * screen if none is set yet, then adds the switch.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

/**
 * Adds the app's general settings to a settings screen.
 */
final class PreferenceSetup {
    private PreferenceSetup() {
    }

    /**
     * Adds the general items to the fragment's screen, and creates the screen when the fragment
     * has none. They are kept in the default SharedPreferences.
     *
     * @param fragment The settings screen.
     */
    static void setUp(PreferenceFragmentCompat fragment) {
        // The manager's context carries the preferenceTheme, which gives each row its widget.
        Context context = fragment.getPreferenceManager().getContext();
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Without this, addPreference below would have no screen to add to.
        if (screen == null) {
            screen = fragment.getPreferenceManager().createPreferenceScreen(context);
            fragment.setPreferenceScreen(screen);
        }

        SwitchPreferenceCompat analytics = new SwitchPreferenceCompat(context);
        analytics.setKey("enable_analytics_fa");
        analytics.setTitle(R.string.enable_analytics);
        // Shown as on until the user first flips the switch and a value is stored.
        analytics.setDefaultValue(true);
        analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AndromoApplication.setAnalyticsEnabled((Boolean) newValue);
                return true;
            }
        });
        screen.addPreference(analytics);
    }
}
