/*
 * Reads the enable_analytics_fa preference once at start-up and passes it to AndromoApplication; a
 * missing preference counts as true, so analytics is on until the user turns it off.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.support.v7.preference.PreferenceManager;

/**
 * Applies the stored app settings when the app starts.
 */
final class AppConfig {
    private AppConfig() {
    }

    /** Turns analytics on or off as the user last chose (on by default). */
    static void init() {
        boolean analyticsOn = PreferenceManager.getDefaultSharedPreferences(
                AndromoApplication.getAppContext()).getBoolean("enable_analytics_fa", true);
        AndromoApplication.setAnalyticsEnabled(analyticsOn);
    }
}
