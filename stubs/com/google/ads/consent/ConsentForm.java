/*
 * Stand-in for the ad network's consent library (not served here): the consent form, with the
 * fields the app reads.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public final class ConsentForm {
    public enum LoadState {
        NOT_READY,
        LOADING,
        LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public Context context;
    public ConsentFormListener listener;
    public Dialog dialog;
}
