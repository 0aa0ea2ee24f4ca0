/*
 * Formats a playback time given in milliseconds as a clock string.
 */
package com.bradetec.azzalzalah;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** 65000 gives "1:05", 3725000 "1:02:05"; a negative time counts as 0. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // The modulo drops whole hours: 3725 seconds give 62 minutes, shown as 2.
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
