/*
 * Stages a playlist manager reports for loading a saved list, expanding from resources and saving,
 * each ending in success, failure or cancellation.
 */
package com.ralsator.sourateyasinraadalkurdi;

/**
 * Progress of a playlist manager (Audio217936_PlaylistManager, Podcast27247_PlaylistManager).
 * Stored and broadcast by name(), read back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
