/*
 * Stand-in for the ad network's consent library (not served here): what is known of the user's
 * consent.
 */
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static ConsentInformation instance;
    private boolean underAgeOfConsent;

    private ConsentInformation() {
    }

    /**
     * The context is ignored here; the library keeps it to reach its stored consent data.
     */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }
}
