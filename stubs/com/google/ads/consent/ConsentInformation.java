/*
 * Stand-in for the ad network's consent library (not served here): what is known of the user's
 * consent. a(Context) = the instance, b() = whether the user is tagged as under the age of consent.
 */
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static ConsentInformation instance;
    private boolean underAgeOfConsent;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean b() {
        return underAgeOfConsent;
    }

    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }
}
