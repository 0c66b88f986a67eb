package com.evretec.cartoon.sounds;

import java.util.Locale;

/**
 * Formats a track position as minutes and two-digit seconds, with hours in front when there are
 * any: 0:05, 12:34, 1:02:03.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
