package com.mivorio.dev468896.app479696;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start and stop, so a view
 * can blink (a paused player's time label, for example).
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // The action runs before the next post, so each tick comes one interval after the
            // previous one finished. stop() removes whichever post is pending.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    /**
     * Starts blinking; a running blink starts over, so ticks never double up.
     */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick comes after one interval, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
