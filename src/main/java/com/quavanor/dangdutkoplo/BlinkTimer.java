/*
 * Drives a repeating callback through a Handler on the main looper. start removes any pending
 * repeater, then posts it after one interval. Each run calls tick and posts itself again, so ticks
 * continue until stop removes it.
 */
package com.quavanor.dangdutkoplo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop. Starting again restarts the
 * period instead of adding a second series of ticks.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
