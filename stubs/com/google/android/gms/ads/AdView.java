/*
 * Stand-in for the ad network's banner view (Google Mobile Ads), which is not served here: in
 * place of a fetched ad it shows a placeholder banner that says whether the ad is personalised.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 16, 0, 16);
        setBackgroundColor(0xFFFFE082);
        setTextColor(Color.BLACK);
    }

    /** Loads a new ad, personalised or not. */
    public void loadAd(boolean personalized) {
        setText(personalized ? "Ad (personalised)" : "Ad (non-personalised)");
    }
}
