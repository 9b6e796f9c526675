/*
 * Turns int milliseconds into clock text, dropping any part of a second.
 */
package com.pelvario.laguindia.offline;

import java.util.Locale;

/**
 * Formats playback positions and durations for the time views.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3725000 ms is 3725 s: 1 h, 62 % 60 = 2 min, 5 s, so "1:02:05"; Locale.US keeps the
            // digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
