/*
 * Declares the read side of a track cache: callers ask by key for a saved position or a Status,
 * and a StatusListener receives a key with its new Status.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * What a cache of downloaded tracks tells about each of its keys.
 */
public interface CacheService {
    interface StatusListener {
        void onStatus(String key, CacheItem.Status status);
    }

    /**
     * The saved play position of the key in milliseconds, -1 if there is none.
     */
    int getPriority(String key);

    CacheItem.Status getItemStatus(String key);
}
