/*
 * Lists the kinds a playlist entry can have and maps the words of the types arrays to them.
 * fromWord matches trimmed words without regard to case. isLiveStream picks out STREAM, and
 * expands marks the playlist and feed kinds.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * The kind of a track, named in the resource arrays *_track_types by one short word each. The
 * last three kinds are not played themselves: PlaylistExpander fetches them and puts their entries
 * in their place.
 */
public enum TrackType {
    /** A remote audio file (http/https): streamed, and can be downloaded into the cache. */
    AUDIO("audio"),
    /** A live stream (http/https): streamed only; its status page gives the song title. */
    STREAM("stream"),
    /** A file in the app's assets, under the playlist's folder. */
    ASSET("asset"),
    /** A file on the device, by path. */
    FILE("file"),
    /** A remote audio file the app plays but neither streams from its screens nor caches. */
    RESTRICTED("restricted"),
    /** A remote .m3u playlist. */
    M3U("m3u"),
    /** A remote .pls playlist. */
    PLS("pls"),
    /** A podcast RSS feed. */
    RSS("rss");

    /**
     * Must stay unique among the kinds, since fromWord returns the first match.
     */
    public final String word;

    TrackType(String word) {
        this.word = word;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    boolean expands() {
        return this == M3U || this == PLS || this == RSS;
    }

    /**
     * The kind named by a word of the types array; an unknown or missing word is a remote audio
     * file.
     */
    static TrackType fromWord(String word) {
        for (TrackType type : values()) {
            // Example: " Stream " gives STREAM. A null word is compared as an empty string and
            // matches no kind.
            if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                return type;
            }
        }
        return AUDIO;
    }
}
