/*
 * A Runnable holding the activity; run removes the track-info progress dialog, so a later
 * showDialog builds it fresh.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * Closes the "getting track info" dialog when there is no track to fetch info for.
 */
class NoPendingTrackInfo implements Runnable {
    private final Audio217936 activity;

    NoPendingTrackInfo(Audio217936 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio217936.DIALOG_GET_TRACK_INFO);
    }
}
