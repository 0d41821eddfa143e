package com.ralsator.sourateyasinraadalkurdi;

/**
 * Marks a screen that follows the audio service's playback. The service reports through its local
 * broadcasts, so neither listener has callbacks of its own.
 */
public interface PlaybackListener {
    /**
     * Follows the play state (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED).
     */
    interface StateListener {
    }

    /**
     * Follows the play position (POSITION_CHANGED).
     */
    interface ProgressListener {
    }
}
