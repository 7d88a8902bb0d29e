/*
 * Stand-in for the rating-prompt library (not served here): its counters, kept in the
 * preferences file android_rate_pref_file.
 */
package app.rating.dialog;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePrefs {
    static final String FILE = "android_rate_pref_file";

    private RatePrefs() {
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
