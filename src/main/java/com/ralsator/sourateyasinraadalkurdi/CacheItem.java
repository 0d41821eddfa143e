/*
 * Holds one cached track's state: a Status whose constants each carry a string resource id, turned
 * into a display label through a Context. The item's other fields, a downloaded flag, a file path,
 * a status and a saved position, are plain public fields that callers read and write directly.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the track's URI in an AudioCacheMap.
 */
public class CacheItem {
    /**
     * The download and playback state of a cached track. The names are sent in broadcasts and
     * saved in the cache files, and read back with valueOf.
     */
    public enum Status {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The label is looked up on every call through the given Context, so the text follows that
         * context's current resources; the enum itself stores only the resource id.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Set when the file was downloaded (or the entry pinned).
     */
    public boolean downloaded;
    /**
     * The full path of the cached file, "" until a download is queued.
     */
    public String fileName = "";
    /**
     * Starts at NONE, so a new or empty() item reports no cache activity until a caller sets a
     * status.
     */
    public Status status = Status.NONE;
    /**
     * The saved play position in milliseconds.
     */
    public int priority;

    /**
     * A fresh placeholder for a key the cache does not know.
     */
    static CacheItem empty() {
        // Every call builds a new object, so a caller that changes a placeholder's fields does not
        // alter any stored entry or any later placeholder.
        return new CacheItem();
    }
}
