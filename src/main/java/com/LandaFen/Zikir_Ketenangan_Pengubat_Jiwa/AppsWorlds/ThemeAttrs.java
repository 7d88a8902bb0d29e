/*
 * Static helpers that resolve theme attributes against a Context. Colour lookups share one private
 * method that reads a one-entry styled-attribute array and recycles it. Resource ids come from
 * resolving the attribute on the theme, and wrapTheme lays a style over a context so that later
 * lookups through it see that style.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from the current theme. */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** @return The colour the theme gives attr, 0 when it gives none. */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** @return The resource the theme gives attr, 0 when it gives none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the lookup follows references to the final resource; a false
        // return means the theme sets nothing, and 0 is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** @return context with themeRes laid over its theme. */
    static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** @return The theme's primary text colour. */
    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** @return The theme's secondary text colour, or fallback when it has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds exactly one attribute, so index 0 is the only slot read below.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        // The TypedArray is recycled once the colour is read and must not be touched after this.
        array.recycle();
        return color;
    }
}
