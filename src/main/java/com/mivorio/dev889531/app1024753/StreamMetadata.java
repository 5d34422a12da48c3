/*
 * Holds the counts and song title parsed from a stream server's status page. parse builds a fresh
 * instance or returns null. empty() hands out one shared instance whose numbers are 0 and whose
 * title is empty. The fields are public and mutable, so writing to the shared instance would
 * change it for every caller.
 */
package com.mivorio.dev889531.app1024753;

/**
 * The status of a live stream as its server's SHOUTcast-style status page (7.html) reports it.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;              // 0 offline, otherwise online
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;             // kbit/s
    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /** One shared instance meaning "no data"; callers compare it with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the status page body
     * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>};
     * null when the body is not such a page.
     */
    public static StreamMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        // Only the first <body> and the first </body> count; if either is missing, or the closing
        // tag comes before the opening one, the result is null.
        int start = body.indexOf("<body>");
        int end = body.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is the last field and may itself contain commas.
        String[] parts = body.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        StreamMetadata m = new StreamMetadata();
        try {
            // The page order differs from the field order: the second value is status and the
            // fifth is unique listeners. In the example above, current is 12, status is 1, peak is
            // 40, max is 100, unique is 9 and bitrate is 128.
            m.currentListeners = Integer.parseInt(parts[0].trim());
            m.status = Integer.parseInt(parts[1].trim());
            m.peakListeners = Integer.parseInt(parts[2].trim());
            m.maxListeners = Integer.parseInt(parts[3].trim());
            m.uniqueListeners = Integer.parseInt(parts[4].trim());
            m.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is only trimmed; no other change is made to it.
        m.songTitle = parts[6].trim();
        return m;
    }
}
