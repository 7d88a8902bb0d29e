/*
 * Stand-in for the ad network's consent library (not served here): the consent form. It loads at
 * once into a plain dialog with a personalised and a non-personalised choice, stores the choice
 * in the default SharedPreferences and reports it to its listener.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

public final class ConsentForm {
    /** The default SharedPreferences key holding the name of the user's ConsentStatus. */
    public static final String STATUS_KEY = "consent_status";

    public enum LoadState {
        NOT_READY,
        LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public Context context;
    public ConsentFormListener listener;
    public Dialog dialog;

    /** The context must be an Activity: the form's dialog needs one. */
    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Builds the form's dialog, then tells the listener that the form has loaded. */
    public void load() {
        // Here the form is a local dialog that reports loaded at once; the library's form loads a
        // web page and reports later.
        DialogInterface.OnClickListener choice = (d, which) -> choose(
                which == DialogInterface.BUTTON_POSITIVE
                        ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
        dialog = new AlertDialog.Builder(context)
                .setMessage("May the ads you see be personalised for you?")
                .setPositiveButton("Personalised ads", choice)
                .setNegativeButton("Non-personalised ads", choice)
                .create();
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    private void choose(ConsentStatus status) {
        // In this stub the choice goes to default SharedPreferences; the library records it
        // through ConsentInformation instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(STATUS_KEY, status.name()).apply();
        listener.onConsentFormClosed(status);
    }
}
