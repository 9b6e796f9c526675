/*
 * Runs a Runnable on the main thread on a self-reposting timer: start() clears any pending tick
 * and posts the first one, each tick runs the Runnable and then schedules itself again, and stop()
 * removes the pending tick so the chain ends.
 */
package com.pelvario.laguindia.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread between start() and stop(), e.g. to
 * blink the current time while playback is paused.
 */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Reposting only after blink.run() returns makes the 500 ms gap count from the end
                // of each run, so a slow Runnable stretches the period.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts the runs, the first after half a second; a second start restarts the interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
