package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import app.rating.dialog.AppRater;
import app.rating.dialog.RatePrefs;

/**
 * Tracks whether the app is in the foreground by counting started activities, and records the
 * rating prompt's install date and launch count each time the process starts.
 */
public class AndromoApplication extends AirBopApplication {
    /** A static Context. */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /** The number of started activities in this app. */
    public int startedActivityCount = 0;

    /** The consent form used for ads. */
    ConsentForm consentForm;

    /** Whether the user chose to be served personalized ads. */
    boolean personalizedAds;

    /**
     * An interface used by classes which are interested in when this app transitions between being
     * in the foreground and being in the background.
     */
    public interface AppForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    /** A static app foreground listener. */
    public static AppForegroundListener foregroundListener;

    private final String placeholder = "null";
    private static Resources resources;

    /**
     * Gets the Context assigned to appContext.
     *
     * @return The Context.
     */
    public static Context getAppContext(){
       return AndromoApplication.appContext;
    }

    /**
     * The choice is only stored when appContext is already set. A call made before onCreate only
     * changes the service.
     */
    static void setAnalyticsEnabled(boolean enabled) {
        // A false flag turns analytics off and stores that choice.
        if (!enabled) {
            AnalyticsService.disable();

            Context context = appContext;
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }
        } else {
            AnalyticsService.enable(appContext);
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    /**
     * @param base The base context for the ContextWrapper.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // super goes first so the base context is attached before MultiDex.install reads it.
        super.attachBaseContext(base);

        // Installs MultiDex support.
        MultiDex.install(this);
    }

    /**
     * Called when the application is starting, before any other application objects have been
     * created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /** {@inheritDoc} */
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            /** {@inheritDoc} */
            @Override
            public final void onActivityDestroyed(Activity activity) {
            }

            /** {@inheritDoc} */
            @Override
            public final void onActivityPaused(Activity activity) {
            }

            /** {@inheritDoc} */
            @Override
            public final void onActivityResumed(Activity activity) {
            }

            /** {@inheritDoc} */
            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            /** {@inheritDoc} */
            @Override
            public final void onActivityStarted(Activity activity) {
                // A new activity starts before the old one stops, so moving between activities
                // goes 1→2→1 and the listener does not fire.
                startedActivityCount++;
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            /** {@inheritDoc} */
            @Override
            public final void onActivityStopped(Activity activity) {
                // The background callback fires only when the last started activity stops. Every
                // start must be matched by a stop, or the count drifts and the callbacks stop
                // firing.
                startedActivityCount--;
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }
        });

        resources = getResources();
        // getAppContext() returns null until this line runs, so this is set before the init calls
        // below.
        appContext = getApplicationContext();
        AppConfig.init();
        AdHelper.init();

        AppRater appRater = AppRater.getInstance(this);
        appRater.installDays = 1;
        appRater.launchTimes = 0;
        appRater.remindInterval = 1;
        appRater.dialogOptions.messageTextResId = R.string.rate_popup_text;

        // An install date of 0 means none was ever recorded. The date is written once, so later
        // launches keep the first one.
        boolean first_launch =
                appRater.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                        .getLong("android_rate_install_date", 0L)
                        == 0L;
        if (first_launch) {
            SharedPreferences.Editor editor = RatePrefs.getEditor(appRater.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // This counts once per process start, not per activity launch. For example, a stored 4
        // becomes 5.
        int times_launched = RatePrefs.getLaunchTimes(appRater.context) + 1;
        SharedPreferences.Editor editor = RatePrefs.getEditor(appRater.context);
        editor.putInt("android_rate_launch_times", times_launched);
        editor.apply();

    }
}
