/*
 * Holds the one static switch that Analytics reads before every log call; enable ignores its
 * Context and only sets the flag.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;

/**
 * Turns analytics collection on and off. While it is off, Analytics logs nothing.
 */
final class AnalyticsService {
    /** Whether analytics collection is on. */
    static boolean enabled;

    private AnalyticsService() {
    }

    /**
     * Turns analytics collection on.
     *
     * @param context The app's Context; may be null before the app has started.
     */
    static void enable(Context context) {
        enabled = true;
    }

    /** Turns analytics collection off. */
    static void disable() {
        enabled = false;
    }
}
