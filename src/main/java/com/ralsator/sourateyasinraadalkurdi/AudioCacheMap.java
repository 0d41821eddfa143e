/*
 * Keeps its entries in access order, so every lookup counts as a use. Eviction runs inside put, so
 * a setter on a new key can delete the least recently used entry's file right then, on the calling
 * thread, with the lock held. toJson writes entries oldest first and putJson adds them back in
 * that order, so a save followed by a load keeps the recency order.
 */
package com.ralsator.sourateyasinraadalkurdi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries: track URI -> CacheItem. Holds at most its capacity of entries; the one used
 * least recently goes first, and its file with it. The service's main thread and the saver,
 * loader and updater threads share a map, so every access locks it.
 */
public class AudioCacheMap {
    public interface RemoveListener {
        /**
         * An entry was dropped for want of room. updateStatus is false when its file could not be
         * deleted.
         */
        void onRemove(String urlKey, String path, boolean updateStatus);
    }

    /**
     * A placeholder that holds nothing (capacity 0).
     */
    public static final AudioCacheMap dummyMap = new AudioCacheMap(0, null);

    /**
     * Read through AudioCacheMap.this when an entry is evicted, so it may be set or replaced after
     * construction.
     */
    public RemoveListener removeListener;
    /**
     * Told of every setStatus.
     */
    public CacheService.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, RemoveListener removeListener) {
        this.removeListener = removeListener;
        // The true argument orders entries by access: get moves a key to the end, so even the
        // read-only getters change the map and must hold its lock.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 2, the third distinct key makes size 3, so the eldest entry goes.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().fileName;
                // An empty path means nothing is on disk: the entry is dropped with no listener
                // call.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    if (AudioCacheMap.this.removeListener != null) {
                        AudioCacheMap.this.removeListener.onRemove(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The external cache directory's "audio" folder; it may not exist yet.
     */
    public String getCacheDirectory() {
        return new File(NetworkUtils.context.getExternalCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * The name a URI's file gets in the cache directory: a hash of the whole URI, then its last
     * segment made safe for a file name.
     */
    public String getCacheKey(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", uri.hashCode(), name);
    }

    public String remapUri(String uri) {
        // Only builds the path that a URI's download goes to; nothing is created on disk.
        return new File(getCacheDirectory(), getCacheKey(uri)).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added, so a lookup never evicts.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True for a downloaded entry that has a file path.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // An entry marked downloaded but with an empty path gives false.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized int getPriority(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.priority : -1;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setFilePath(String key, String path) {
        // The setters add a missing key, which may evict the least recently used entry.
        entry(key).fileName = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // The listener is read once into a local, so a concurrent reset to null cannot fail the
        // call; it runs without the map's lock held.
        CacheService.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatus(key, status);
        }
    }

    public void setStatus(String key, int priority, CacheItem.Status status) {
        // These are two separately locked steps, so another thread can see the new priority with
        // the old status in between.
        setPriority(key, priority);
        setStatus(key, status);
    }

    /**
     * Takes in every entry of other; on the same key, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // other's entries are copied under its own lock and then added under this map's lock. The
        // two locks are never held together, so two maps merging into each other at once cannot
        // wait on each other.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects themselves are shared, not copied, so later changes
                // through either map show in both; adding entries may evict this map's oldest
                // ones.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey())
                                      .put("fileName", item.fileName)
                                      .put("downloaded", item.downloaded)
                                      .put("status", item.status.name())
                                      .put("priority", item.priority));
        }
        return array;
    }

    /**
     * Adds the entries that toJson wrote. An unknown status name throws IllegalArgumentException.
     */
    synchronized void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // An existing key is updated in place and moves to the most recently used end.
            CacheItem item = entry(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.downloaded = object.getBoolean("downloaded");
            // An unknown name throws partway through the loop; entries read before it stay added.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.priority = object.getInt("priority");
        }
    }

    /**
     * Callers must hold the map's lock; every caller here is synchronized.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
