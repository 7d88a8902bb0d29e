/*
 * Stand-in for the ad network's consent library (not served here): the consent dialog's on-show
 * listener.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public final class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm form) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
