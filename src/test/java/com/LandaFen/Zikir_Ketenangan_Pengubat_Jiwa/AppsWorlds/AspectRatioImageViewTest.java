/*
 * Measures an AspectRatioImageView with widthRatio 0.5 inside a FrameLayout laid out at 200 by
 * 400, once with the ancestor named by ratioParent present and once without it. artIn builds the
 * view from a Robolectric attribute set, adds it at full width, sets the frame as content and
 * idles the main looper so that layout runs before the measured height is read.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The art view's size limit: a share of a chosen ancestor's size. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView artIn(FrameLayout frame, String ratioParent) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioParent, ratioParent)
                .build();
        AspectRatioImageView art = new AspectRatioImageView(activity, attrs);
        art.setImageResource(R.drawable.album_art);
        frame.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 200 by 400 size is the frame's size, which the ratio applies to.
        activity.setContentView(frame, new ViewGroup.LayoutParams(200, 400));
        // Layout is posted, so the looper must idle before any measured size is real.
        shadowOf(Looper.getMainLooper()).idle();
        return art;
    }

    @Test
    public void artTakesItsShareOfTheAncestorAndKeepsItsShape() {
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.scrollview);
        AspectRatioImageView art = artIn(frame, "@id/scrollview");
        // With the ancestor found, the size follows half of its 200 px width, giving 100 against
        // the 200 that the plain measure gives below.
        assertEquals(100, art.getMeasuredHeight());
    }

    @Test
    public void artWithNoSuchAncestorIsMeasuredPlainly() {
        // This frame has no id, so the scrollview lookup finds nothing and the image is measured
        // as usual across the full 200 px width.
        AspectRatioImageView art = artIn(new FrameLayout(activity), "@id/scrollview");
        assertEquals(200, art.getMeasuredHeight());
    }
}
