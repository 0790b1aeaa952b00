package com.garlevel.matrood;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posting again only after the task has run keeps a single tick pending at a time,
                // so removeCallbacks in stop() ends the chain.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a timer already running goes on as it was. */
    public void start() {
        // Without this flag a second start() would post a second chain and the task would run
        // twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        // Clearing the flag lets a later start() post the tick again.
        running = false;
        handler.removeCallbacks(tick);
    }
}
