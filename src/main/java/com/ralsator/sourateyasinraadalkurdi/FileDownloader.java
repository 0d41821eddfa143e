/*
 * Runs each download request on the IntentService worker thread in arrival order. Meanwhile,
 * onStartCommand on the main thread records queued URIs and marks cancels in two shared
 * synchronized sets. onHandleIntent checks the cancel set before connecting and after every read,
 * and streams into the .part file. It renames over the target only after a full, uncancelled
 * transfer. Its finally block removes the URI from both sets, so a later request for the same URI
 * starts fresh.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, sending ACCEPT_HEADER and
 * refusing a response whose content type is among UNACCEPTABLE_MIME_TYPES. The file is written
 * beside TO_PATH and renamed when complete. Every local broadcast carries back the request's
 * extras. The CANCEL action stops the running or queued download of the same FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ralsator.sourateyasinraadalkurdi.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinraadalkurdi.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.ralsator.sourateyasinraadalkurdi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralsator.sourateyasinraadalkurdi.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralsator.sourateyasinraadalkurdi.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsator.sourateyasinraadalkurdi.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralsator.sourateyasinraadalkurdi.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralsator.sourateyasinraadalkurdi.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsator.sourateyasinraadalkurdi.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most this often, and once more when the transfer ends.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Written on the main thread (onStartCommand), read on the worker thread.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds URIs whose CANCEL arrived while they were queued or running; the worker polls it, and
     * the worker's finally block removes the URI again.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is seen here, before it would queue behind the download it stops. It still goes
     * through the queue so the service stops when the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A CANCEL for a URI not in queued is dropped, so it cannot mark a future request
                // for that URI as cancelled in advance.
                if (fromUri != null && queued.contains(fromUri)) {
                    cancelled.add(fromUri);
                }
            }
            else if (fromUri != null) {
                // Recorded before the intent enters the queue, so a CANCEL that arrives at any
                // point before the worker's finally block can find it.
                queued.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach the worker only to keep the queue count right; their work already
        // happened in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The partial file sits beside the target, e.g. /x/a.mp3 downloads into /x/a.mp3.part, so
        // the final rename happens within one directory.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Cancelled while still waiting in the queue: the reply is CANCELLED and no connection
            // is opened.
            if (cancelled.contains(fromUri)) {
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status other than 200, such as 206 or a
            // redirect the connection did not follow, becomes an ERROR broadcast carrying the code
            // and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lowercased and without parameters: "Text/HTML;
            // charset=utf-8" is checked as "text/html". The refused list therefore needs lowercase
            // entries to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, getString(R.string.download_error_type, type));
                return;
            }
            // 0 when the server gives no length: the readers take 0 as "size unknown".
            long total = Math.max(connection.getContentLength(), 0);
            // DOWNLOADING is sent only after the status and type checks pass, right before the
            // body is read.
            broadcast(intent, BROADCAST_DOWNLOADING);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            long lastProgress = 0;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the transfer within one 8192-byte
                    // buffer, and the bytes just read are not written.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that, at least 250 ms must pass between sends.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // The loop can also end normally while a cancel arrives during the last read; checking
            // again here discards that file as well.
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }
            // This final PROGRESS reports the full count, e.g. 1048576 of 1048576, even if the
            // last timed update went out less than 250 ms ago.
            broadcastProgress(intent, done, total);
            // The old target is deleted first, because renameTo can fail when the destination
            // exists. If the rename still fails, the thrown IOException deletes the part and
            // reports an ERROR naming the target path.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            broadcast(intent, BROADCAST_DOWNLOADED);
        }
        catch (IOException e) {
            // Covers failures in connecting, reading, writing and renaming; deleting the part
            // leaves no half-written file behind.
            part.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both sets here means a later request for the same URI is neither treated as
            // queued nor as cancelled.
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = reply(request, BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        // The byte counts are long extras, so receivers must read them with getLongExtra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }

    /**
     * Copies every request extra into the reply, so receivers get FROM_URI, TO_PATH and any
     * caller-added extras back. Because the intent carries CATEGORY_DEFAULT, a receiver's
     * IntentFilter must list that category to match.
     */
    private static Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
