package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Activity;

/**
 * Places the app's ads.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Called once when the app starts. */
    static void init() {
    }

    /** Called when an activity stops. */
    static void onActivityStop(Activity activity) {
    }
}
