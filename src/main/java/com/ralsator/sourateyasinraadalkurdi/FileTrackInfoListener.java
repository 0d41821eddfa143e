/*
 * Copies a finished tag read into the activity's track-info fields and swaps the progress dialog
 * for the info dialog. A null result instead goes to showTrackInfo with an empty StreamInfo, and
 * none of this state is touched.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * Receives a file's tags for the track info dialog: they fill the dialog's fields, a missing title
 * falls back to the track's own, and the description is the track's. Unreadable tags show the
 * track's own title and description.
 */
class FileTrackInfoListener {
    private final Audio217936 activity;
    private final AudioItem item;

    FileTrackInfoListener(Audio217936 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * tags: title, artist, album, year, each possibly null; null when nothing could be read.
     */
    void onTags(String[] tags) {
        if (tags == null) {
            activity.showTrackInfo(item, StreamInfo.empty());
            return;
        }
        activity.infoTask = null;
        activity.pendingItem = null;
        // removeDialog drops the managed dialog rather than just hiding it, so it is rebuilt the
        // next time it is shown.
        activity.removeDialog(Audio217936.DIALOG_GET_TRACK_INFO);
        // A null or empty tag title falls back to the item's own: tags {"", "A", null, null} show
        // item.title.
        activity.trackInfoTitle = tags[0] != null && tags[0].length() > 0 ? tags[0] : item.title;
        activity.trackInfoArtist = tags[1];
        activity.trackInfoAlbum = tags[2];
        activity.trackInfoYear = tags[3];
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each newly shown track starts with its info scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio217936.DIALOG_TRACK_INFO);
    }
}
