/*
 * Robolectric checks of AdHelper's consent flow on a launcher activity. Loading a banner into a
 * LinearLayout shows the application's consent form, the button pressed sets the application's
 * personalizedAds flag, and the banner's text shows which kind of ad was requested. All tests
 * share one application object, so each sets consentForm and personalizedAds itself, and the main
 * looper is idled after a click before the flag is read.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private AndromoApplication app;
    private DashboardActivity activity;
    private LinearLayout layout;

    @Before
    public void setUp() {
        app = (AndromoApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        layout = new LinearLayout(activity);
    }

    /**
     * Requires exactly one child, so later loads and refreshes must replace the banner rather than
     * add a second one.
     */
    private String banner() {
        assertEquals(1, layout.getChildCount());
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void consentFormIsShownAndTheStoredChoiceDecidesTheBanner() {
        AdHelper.loadBannerAd(activity, layout);
        // The form must be tied to the activity that asked for the banner.
        assertSame(activity, app.consentForm.context);
        assertTrue(app.consentForm.dialog.isShowing());
        // Before any choice is made, the banner is requested as non-personalised.
        assertEquals("Ad (non-personalised)", banner());

        ((AlertDialog) app.consentForm.dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idling runs whatever the click queued on the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.personalizedAds);
        // refresh reloads the banner already shown, so its text follows the new flag.
        AdHelper.refresh();
        assertEquals("Ad (personalised)", banner());

        // Next start: the stored choice is taken up and no form is shown.
        app.consentForm = null;
        app.personalizedAds = false;
        AdHelper.init();
        AdHelper.loadBannerAd(activity, layout);
        assertNull(app.consentForm);
        assertEquals("Ad (personalised)", banner());
    }

    @Test
    public void anyOtherChoiceClearsPersonalisedAds() {
        app.personalizedAds = true;
        AdHelper.loadBannerAd(activity, layout);
        ((AlertDialog) app.consentForm.dialog).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.personalizedAds);
    }

    @Test
    public void unloadedFormOrUnderAgeTagTakesTheErrorPath() {
        app.personalizedAds = true;
        // Reporting a form as loaded when it was never loaded and shown must count as a failure
        // and clear personalised ads.
        app.consentForm = new ConsentForm(activity, new AndromoConsentListener(app));
        app.consentForm.listener.onConsentFormLoaded();
        assertFalse(app.personalizedAds);

        app.consentForm = null;
        app.personalizedAds = true;
        // The tag is reset in finally because ConsentInformation.getInstance returns one shared
        // instance, and a set tag would carry into the next test.
        ConsentInformation.getInstance(activity).setTagForUnderAgeOfConsent(true);
        try {
            AdHelper.loadBannerAd(activity, layout);
        } finally {
            ConsentInformation.getInstance(activity).setTagForUnderAgeOfConsent(false);
        }
        // Under the tag the form is still built but its dialog stays hidden, and the banner falls
        // back to non-personalised.
        assertFalse(app.consentForm.dialog.isShowing());
        assertFalse(app.personalizedAds);
        assertEquals("Ad (non-personalised)", banner());
    }
}
