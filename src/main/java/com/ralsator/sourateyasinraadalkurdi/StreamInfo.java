/*
 * Holds the figures of a live stream's status page and parses them. parse strips tags, splits the
 * body on commas and fills the six counts and the title; it gives null for anything that is not
 * such a page. The shared empty instance has every count 0 and title "", and stands for a stream
 * whose page could not be had.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * A live stream's figures from its Shoutcast-style status page (7.html), whose body is one line:
 * current listeners, stream status (1 = online), peak listeners, max listeners, unique listeners,
 * bitrate, song title.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    private String title = "";

    /**
     * The shared value that stands for "nothing fetched"; callers compare with it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The playing song's title, "" when the page gives none.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Reads a status page; null when it is not one.
     */
    static StreamInfo parse(String page) {
        // Removes every HTML tag, e.g. <html><body>3,1,10,100,5,128,Song</body></html> leaves
        // 3,1,10,100,5,128,Song.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps commas inside the song title, e.g. "Artist, Song" stays one field.
        String[] fields = body.split(",", 7);
        // Six fields are enough, since the title is optional. Fewer, or any count that is not an
        // int, give null.
        if (fields.length < 6) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length > 6) {
            info.title = fields[6].trim();
        }
        return info;
    }
}
