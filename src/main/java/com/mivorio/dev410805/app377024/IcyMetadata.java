package com.mivorio.dev410805.app377024;

import java.util.Locale;

/**
 * What a stream server's status page (SHOUTcast v1 "/7.html") tells about the stream: its body is one
 * comma-separated line, current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, in that order. The title comes last and may itself hold commas.
 */
final class IcyMetadata
{
    private static final IcyMetadata EMPTY = new IcyMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    IcyMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "nothing known" result. Callers compare it by identity and then show only the item's own
     * title and description.
     */
    static IcyMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Reads a status page. Returns null when the text is not a status page (no body, fewer than seven
     * fields, or a number field that is not a number).
     */
    static IcyMetadata parse(String page)
    {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0)
        {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new IcyMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }

    int getCurrentListeners()
    {
        return currentListeners;
    }

    /** Non-zero while the server is online. */
    int getStreamStatus()
    {
        return streamStatus;
    }

    int getPeakListeners()
    {
        return peakListeners;
    }

    int getMaxListeners()
    {
        return maxListeners;
    }

    int getUniqueListeners()
    {
        return uniqueListeners;
    }

    /** In kbit/s. */
    int getBitrate()
    {
        return bitrate;
    }

    /** Never null; "" when the server names no title. */
    String getSongTitle()
    {
        return songTitle;
    }
}
