/*
 * Repeats a Runnable on the main looper. start posts loop after one interval, loop runs tick and
 * then posts itself again, and stop removes the pending post. Ticking therefore ends without a
 * final tick.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the time of a paused track.
 */
public class TextBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Posting itself again after each tick keeps exactly one post pending while the blinker runs.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TextBlinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a running blinker restarts its interval.
     */
    public void start() {
        // Removing first keeps two loops from being queued when start is called twice.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
