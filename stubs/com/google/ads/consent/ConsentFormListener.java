/*
 * Stand-in for the ad network's consent library (not served here): the listener of a ConsentForm,
 * with the member names the app calls. a() = form loaded, a(ConsentStatus) = form closed with the
 * user's choice, b() = form error.
 */
package com.google.ads.consent;

public class ConsentFormListener {
    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
