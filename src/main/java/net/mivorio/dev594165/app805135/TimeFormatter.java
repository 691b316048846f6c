/*
 * Turns a millisecond count into a clock string; Locale.US keeps the digits ASCII in every locale.
 */
package net.mivorio.dev594165.app805135;

import java.util.Locale;

/** Formats a playback time for the player's time views. */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time gives "0:00". */
    public static String formatTime(int ms) {
        if (ms < 0)
            return "0:00";
        // Whole seconds are kept and the rest dropped: 3725000 ms gives 1 hour, 2 minutes and 5
        // seconds, "1:02:05"; 65000 ms gives "1:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
