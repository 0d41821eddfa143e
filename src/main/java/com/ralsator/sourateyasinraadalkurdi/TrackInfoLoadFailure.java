/*
 * Hands the item to the activity's showTrackInfo together with StreamInfo.empty(), the same value
 * used when a stream's page fails, so the dialog shows no stream figures.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * Runs when a track's file could not be opened for its tags: the progress dialog closes and the
 * info dialog shows what the track itself knows (title, description).
 */
class TrackInfoLoadFailure implements Runnable {
    private final Audio217936 activity;
    private final AudioItem item;

    TrackInfoLoadFailure(Audio217936 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.showTrackInfo(item, StreamInfo.empty());
    }
}
