/*
 * Handles each request on the IntentService's worker thread. It reads with AudioCacheLoader.read
 * and writes with AudioCacheSaver.write, so the file keeps the same JSON form. A registered map is
 * changed in place, so its statusListener hears of the change; a map read from the file is
 * discarded after the write. A request with any other action is dropped with no answer.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) as downloaded in the cache file
 * AUDIO_CACHE_FILENAME, which is not the active one: in its registered map if it has one, else in
 * the file's entries, then writes the file. Answers SAVED, CANCELLED (name, key or path missing) or
 * ERROR, each with all the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinraadalkurdi.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_KEY = "com.ralsator.sourateyasinraadalkurdi.extra.KEY";
    private static final String EXTRA_PATH = "com.ralsator.sourateyasinraadalkurdi.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralsator.sourateyasinraadalkurdi.extra.AUDIO_CACHE_FILENAME";

    /**
     * Distinct from AudioCacheSaver's id, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground first, before the request is queued, as AudioCacheSaver does.
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_CANCELLED;
        // All three must be non-empty; if one is empty the answer is CANCELLED and the file is not
        // touched.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.findMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        // With no file yet, the update starts from an empty map, so the first
                        // update creates the file.
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                // On a registered map this calls its statusListener from this worker thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back, key and path included, so a receiver can tell
        // which download was recorded.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
