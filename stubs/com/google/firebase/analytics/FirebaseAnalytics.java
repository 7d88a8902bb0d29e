/*
 * Stand-in for the Firebase Analytics client, which is not served here: it writes what it is
 * given to the log instead of sending it.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // screenClassOverride is ignored here; Firebase uses it, when it is not null, as the
        // screen class in place of the activity's.
        Log.i(TAG, "screen " + screenName + " " + activity.getClass().getSimpleName());
    }
}
