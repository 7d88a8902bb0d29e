/*
 * Stand-in for the rating-prompt library (not served here): the prompt's settings, with the
 * members the app sets. Its counters are in RatePrefs.
 */
package app.rating.dialog;

import android.content.Context;

public final class AppRater {
    public final Context context;
    public final DialogOptions dialogOptions = new DialogOptions();
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    /** The prompt's text. */
    public static final class DialogOptions {
        public int messageTextResId;
    }

    private AppRater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppRater getInstance(Context context) {
        return new AppRater(context);
    }
}
