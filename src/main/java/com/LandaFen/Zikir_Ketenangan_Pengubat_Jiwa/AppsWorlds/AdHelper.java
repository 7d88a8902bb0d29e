package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/**
 * Places the app's ads.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Called once when the app starts. */
    static void init() {
    }
}
