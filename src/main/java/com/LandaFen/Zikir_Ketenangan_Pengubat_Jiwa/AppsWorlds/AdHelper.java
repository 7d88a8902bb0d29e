/*
 * Keeps ad personalisation in step with the consent choice stored in the default shared
 * preferences, and places banners. init copies the stored choice into the application's
 * personalizedAds flag once. loadBannerAd loads the consent form on the first screen that needs
 * it, then builds a banner using that flag. refresh reloads only the single static banner, so each
 * new loadBannerAd call moves refresh onto the newest screen's banner.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

/**
 * Places the app's ads. The user's consent choice, kept by the consent form under
 * ConsentForm.STATUS_KEY, decides whether they are personalised.
 */
final class AdHelper {
    /** The banner placed last. */
    private static AdView banner;

    private AdHelper() {
    }

    /** Called once when the app starts: takes up the stored consent choice. */
    static void init() {
        AndromoApplication application = (AndromoApplication) AndromoApplication.getAppContext();
        String stored = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(ConsentForm.STATUS_KEY, null);
        // Any stored value other than the PERSONALIZED name, including no value at all, leaves ads
        // non-personalised; comparing from the constant's side keeps a null read from throwing.
        application.personalizedAds = ConsentStatus.PERSONALIZED.name().equals(stored);
    }

    /**
     * Places a banner in the screen's layout, replacing the one there. While no choice is stored,
     * the consent form is first loaded once over this screen.
     */
    static void loadBannerAd(Activity activity, LinearLayout layout) {
        AndromoApplication application = (AndromoApplication) activity.getApplication();
        // The null check stops later screens of the same run from building a second form, and the
        // contains check skips the form once any choice is stored.
        if (application.consentForm == null
                && !PreferenceManager.getDefaultSharedPreferences(activity)
                        .contains(ConsentForm.STATUS_KEY)) {
            application.consentForm =
                    new ConsentForm(activity, new AndromoConsentListener(application));
            application.consentForm.load();
        }
        banner = new AdView(activity);
        banner.loadAd(application.personalizedAds);
        layout.removeAllViews();
        layout.addView(banner);
    }

    /** Loads a new ad into the banner placed last, following the current choice. */
    static void refresh() {
        if (banner != null) {
            banner.loadAd(((AndromoApplication) AndromoApplication.getAppContext()).personalizedAds);
        }
    }

    /** Called when an activity stops. A stopped screen keeps its banner for refresh(). */
    static void onActivityStop(Activity activity) {
    }
}
