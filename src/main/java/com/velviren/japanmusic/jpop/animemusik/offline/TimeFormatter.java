/*
 * Stateless formatter that uses Locale.US to keep ASCII digits.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import java.util.Locale;

/**
 * Formats a play time: m:ss, and h:mm:ss from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative times show as 0:00; e.g. 3725000 ms is 3725 s, hours 1, minutes 2, seconds 5,
        // giving 1:02:05, and 59999 gives 0:59.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
