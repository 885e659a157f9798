/*
 * Formats a playback time in milliseconds as a clock string for the player's time labels.
 */
package com.quavanor.dangdutkoplo;

import java.util.Locale;

final class TimeFormat {

    /**
     * m:ss below an hour and h:mm:ss from an hour up; a negative time shows as 0:00.
     */
    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Whole seconds, truncated: 61999 ms gives 61 s, shown as "1:01". 3725000 ms gives 1 h, 2
        // min and 5 s, shown as "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
