/*
 * Fetches and parses a stream's status page in the background. doInBackground resolves /7.html
 * against the stream URL, reads a size-capped body and hands it to StreamInfo.parse. onPostExecute
 * then passes the result to the StreamTrackInfoListener on the main thread. A malformed URL, a
 * status other than 200, an I/O error or an unreadable page all yield null, and the listener
 * treats null as a bad stream.
 */
package com.ralsator.sourateyasinraadalkurdi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html at the stream's host) and hands the StreamInfo, or
 * null when the page cannot be had or read, to the listener.
 */
class TrackInfoTask extends ProgressBlinker<String, StreamInfo> {
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    private final StreamTrackInfoListener listener;

    TrackInfoTask(StreamTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it also ends in
            // null.
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the page, not the stream, to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The cap is checked before each read, so the page can pass it by less than one
            // buffer, reaching at most 8191 + 1024 = 9215 bytes. Once cancelled the task stops
            // reading, and AsyncTask then calls onCancelled instead of onPostExecute.
            while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            return StreamInfo.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
