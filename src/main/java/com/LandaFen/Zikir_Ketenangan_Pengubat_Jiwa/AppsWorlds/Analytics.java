/*
 * Sends screen views and events to FirebaseAnalytics and checks AnalyticsService.enabled on every
 * call, so turning analytics off takes effect at once.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's screens and events to FirebaseAnalytics while analytics is on.
 */
final class Analytics {
    /** The analytics instance, set when analytics is turned on. */
    static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    /**
     * Logs an event.
     *
     * @param category The event's category, e.g. "Audio".
     * @param action   What happened, e.g. "Play".
     * @param label    What it happened to; may be null.
     */
    static void logEvent(String category, String action, String label) {
        if (!AnalyticsService.enabled) {
            return;
        }
        Bundle params = new Bundle();
        // The category becomes the Firebase event name, while action and label travel as
        // parameters; a null label is put into the bundle as it is.
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent(category, params);
    }

    /**
     * Logs that a screen is shown.
     *
     * @param activity   The Activity showing the screen.
     * @param screenName The screen's name.
     */
    static void logScreen(Activity activity, String screenName) {
        if (AnalyticsService.enabled) {
            firebaseAnalytics.setCurrentScreen(activity, screenName, null);
        }
    }
}
