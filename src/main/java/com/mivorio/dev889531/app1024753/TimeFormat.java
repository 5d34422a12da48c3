/*
 * Static conversion of a millisecond count to a clock string; the class cannot be instantiated.
 */
package com.mivorio.dev889531.app1024753;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(int ms)
    {
        // Zero and negative times both show as 0:00.
        if (ms <= 0)
        {
            return "0:00";
        }
        // Partial seconds are cut off, not rounded, e.g. 3725999 ms gives 3725 s, which is 1 h 2
        // min 5 s, or 1:02:05. Locale.US keeps the digits ASCII.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
