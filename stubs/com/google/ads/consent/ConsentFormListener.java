/*
 * Stand-in for the ad network's consent library (not served here): the listener of a ConsentForm,
 * with the members the app overrides.
 */
package com.google.ads.consent;

public class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    /**
     * The library's callback also passes whether an ad-free option was preferred.
     */
    public void onConsentFormClosed(ConsentStatus consentStatus) {
    }

    public void onConsentFormError() {
    }
}
