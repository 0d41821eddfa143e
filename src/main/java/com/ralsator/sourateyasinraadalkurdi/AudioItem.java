/*
 * Carries one track between the service and the screens inside Intents, as a Parcelable. source
 * drives the predicates that choose how a track plays and whether it may be cached. For playback,
 * a track's identity is its source, uri and title only.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. uri is the track's address: a URL for remote kinds, a path for local
 * files and assets; it is also the key the download cache files the track under.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The publication date as the feed gave it; DateParser reads it. */
    public String date;
    /** Length in seconds; 0 when not known. */
    public int duration;
    /**
     * AUDIO by default: a remote file that streams and can be cached.
     */
    public TrackType source = TrackType.AUDIO;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        // Uses empty strings rather than null, so callers can read uri and title without a null
        // check.
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is true through ==, and areSame(null, x) is false because a is null;
        // otherwise isSameAs decides.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // artist, album, year, date and duration are not compared, so two items that differ only
        // in those count as the same track.
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isRemote() {
        // RESTRICTED is remote but neither streamable nor cacheable.
        return source == TrackType.AUDIO || source == TrackType.STREAM || source == TrackType.RESTRICTED;
    }

    /** A live stream. */
    public boolean isStream() {
        return source.isLiveStream();
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return source == TrackType.FILE;
    }

    /** Played from the network as it arrives: remote files and live streams. */
    public boolean isStreamable() {
        return source == TrackType.AUDIO || source == TrackType.STREAM;
    }

    /** Can be downloaded into the cache: remote files only. */
    public boolean isCacheable() {
        return source == TrackType.AUDIO;
    }

    public boolean isRestricted() {
        return source == TrackType.RESTRICTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read the fields in exactly this order and with the same types.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        // The source is written as its constant name and read back through valueOf, which throws
        // IllegalArgumentException for a name TrackType lacks.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Starts from the no-argument constructor, then overwrites every field, source
            // included.
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
