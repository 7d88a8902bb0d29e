/*
 * Turns a millisecond count into a clock-style label, adding an hour field only when one is
 * needed.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import java.util.Locale;

/** Formats a playback time for the screens' time labels. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param ms A time in milliseconds.
     * @return The time as "m:ss", e.g. 75000 gives "1:15"; an hour or more gives "h:mm:ss".
     */
    static String format(int ms) {
        // Negative input is clamped to 0 and the sub-second part is dropped, so 1999 gives "0:01".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 here: 3725000 ms is 3725 s, which gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
