/*
 * Resolves the app's display name, using -1 as the marker for "no resource" because labelRes is 0
 * when the label is not a resource.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;

/** The app's name, the text the screens share when no track is named. */
final class AppInfo {
    private AppInfo() {
    }

    /** @return The resource id of the app's label, or -1 when it has none. */
    static int getDefaultNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : -1;
    }

    /** @return The text of resId, or the app's label when resId is -1. */
    static String getDefaultName(Context context, int resId) {
        // With -1, the label is loaded through the PackageManager, which also covers a literal
        // label text.
        return resId != -1 ? context.getString(resId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
