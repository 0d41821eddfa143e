/*
 * Reads tags through the ProgressBlinker base and hands the result to a FileTrackInfoListener when
 * done. Only the first URI is used: http and https addresses go through the overload that takes a
 * header map, and anything else is treated as a local path. Any unchecked failure becomes a null
 * result, and the retriever is released on every path.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote or local file's tags (title, artist, album, year) through MediaMetadataRetriever
 * and hands them, or null when the file cannot be read, to the listener.
 */
class MetadataTask extends ProgressBlinker<String, String[]> {
    private final FileTrackInfoListener listener;

    MetadataTask(FileTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                // The map overload is the one that accepts network URLs; the empty map adds no
                // request headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTags(tags);
    }

    /**
     * The tags in FileTrackInfoListener's order: title, artist, album, year (null when absent).
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    /**
     * Swallows the checked IOException that release declares, so callers using it in a finally
     * block need no catch of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }
}
