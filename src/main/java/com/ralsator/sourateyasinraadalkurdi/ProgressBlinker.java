package com.ralsator.sourateyasinraadalkurdi;

import android.os.AsyncTask;

/**
 * A track-info fetch that runs while the "getting track info" progress dialog shows; the screen
 * keeps it to cancel it with that dialog. P is what the fetch reads, R what it hands back on the
 * main thread.
 */
abstract class ProgressBlinker<P, R> extends AsyncTask<P, Void, R> {
}
