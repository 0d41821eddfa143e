/*
 * Carries TrackInfoTask's result to the screen. A null result records the stream on the activity
 * when isNewStreamUrl says so, and is replaced by StreamInfo.empty(). showTrackInfo therefore
 * always receives a non-null value.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * Receives a live stream's status for the track info dialog. A stream whose page could not be read
 * is remembered as lastBadStreamUrl, so the next request for it skips the fetch.
 */
class StreamTrackInfoListener {
    private final Audio217936 activity;
    private final AudioItem item;

    StreamTrackInfoListener(Audio217936 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * info is null when the status page could not be had.
     */
    void onStreamInfo(StreamInfo info) {
        if (info == null) {
            if (activity.isNewStreamUrl(item.uri)) {
                activity.lastBadStreamUrl = item.uri;
            }
            info = StreamInfo.empty();
        }
        activity.showTrackInfo(item, info);
    }
}
