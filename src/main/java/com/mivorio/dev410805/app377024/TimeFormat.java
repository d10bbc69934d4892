package com.mivorio.dev410805.app377024;

/**
 * Formats a playback position in milliseconds as the time display shows it: "m:ss" ("0:00", "3:05"), and
 * "h:mm:ss" from one hour on ("1:02:03").
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int position)
    {
        int seconds = position / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0)
        {
            text.append(hours).append(':');
            if (minutes < 10)
            {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds % 60 < 10)
        {
            text.append('0');
        }
        return text.append(seconds % 60).toString();
    }
}
