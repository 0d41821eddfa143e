/*
 * Reads the tags of an asset track off the main thread: doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and lets MetadataTask.readTags collect the
 * tags. The retriever is always released and the descriptor always closed. onPostExecute then
 * passes the tags on the main thread, or null after a RuntimeException, to the listener.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets (opened by the screen) and hands them, or
 * null when they cannot be read, to the listener.
 */
class RemoteInfoTask extends ProgressBlinker<AssetFileDescriptor, String[]> {
    private final FileTrackInfoListener listener;

    RemoteInfoTask(FileTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's bytes lie inside the package file
            // rather than in a file of their own. Only the first descriptor passed to execute is
            // read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTags(tags);
    }
}
