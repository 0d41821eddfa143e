/*
 * Handles one request at a time on the IntentService's worker thread. read builds a standalone map
 * from the file, and AudioCacheUpdater also uses it. onHandleIntent then folds that map into the
 * shared registry that AudioCacheService keeps. The answer goes out through LocalBroadcastManager,
 * so only receivers in this process get it.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME (written by AudioCacheSaver) into the AudioCacheMap registered under
 * that name, registering a new map if there is none; the file's entries win. Answers LOADED,
 * FILE_NOT_FOUND, CANCELLED (no file name) or ERROR, each with FILENAME and MERGE_AND_DELETE as
 * they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinraadalkurdi.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map (without listeners) holding the file's entries.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The whole file is gathered before decoding, so a UTF-8 character split across two reads
        // still decodes whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            // Runs even when a read throws, so the file is never left open.
            in.close();
        }
        // The map has no remove listener. When a file lists more entries than the capacity, only
        // the last ones listed stay, and toJson writes those as the most recently used. The
        // dropped entries' files are deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.putJson(new JSONArray(bytes.toString("UTF-8")));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = BROADCAST_CANCELLED;
        // A null or empty name reads nothing and answers CANCELLED.
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap loaded = read(this, fileName);
                AudioCacheMap map = AudioCacheService.findMap(fileName);
                if (map != null) {
                    // A map that is already registered is updated in place, so whoever holds it,
                    // and its listeners, see the file's entries.
                    map.merge(loaded);
                }
                else {
                    AudioCacheService.registerMap(fileName, loaded);
                }
                result = BROADCAST_LOADED;
            }
            catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back even when it is null, so a receiver can match the answer to its
        // request.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
