package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * A listener for an AndromoApplication which reacts to events from a ConsentForm.
 */
final class AndromoConsentListener extends ConsentFormListener {
    /** The AndromoApplication in which this AndromoConsentListener resides. */
    final AndromoApplication application;

    /**
     * Constructor
     *
     * @param application The AndromoApplication in which this AndromoConsentListener resides.
     */
    AndromoConsentListener(AndromoApplication application) {
        this.application = application;
    }

    /**
     * Shows the consent form full screen once it has loaded, or reports to the form's listener
     * when it cannot be shown.
     */
    @Override
    public final void onConsentFormLoaded() {
        // Only a loaded form is shown. If it is not loaded, or the user is tagged as under the age
        // of consent, the form's listener is called instead.
        ConsentForm consentForm = application.consentForm;
        if (consentForm.loadState != ConsentForm.LoadState.LOADED
                || ConsentInformation.getInstance(consentForm.context)
                        .isTaggedForUnderAgeOfConsent()) {
            consentForm.listener.onConsentFormError();
            return;
        }
        // The dialog fills both dimensions, and its background is fully transparent.
        consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
        consentForm.dialog.show();
        // If show() leaves the dialog hidden, this is handled the same way as an unloaded form.
        if (!consentForm.dialog.isShowing()) {
            consentForm.listener.onConsentFormError();
        }
    }

    /**
     * Callback with the user's personalization preference.
     *
     * @param consentStatus The user's personalization preference.
     */
    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus) {
       // Every status other than PERSONALIZED turns personalized ads off. consentStatus must not
       // be null.
       application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    /**
     * Callback for when the consent form could not be shown or was dismissed.
     */
    @Override
    public final void onConsentFormError() {
        // Falls back to non-personalized ads.
       application. personalizedAds = false ;

    }
}
