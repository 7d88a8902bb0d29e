/*
 * Repeats a task on the main looper. start() posts this runnable with a 500 ms delay, each run()
 * executes the task and posts itself again, and stop() removes the pending post, which ends the
 * chain.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
final class TitleBlinker implements Runnable {
    private static final long PERIOD_MS = 500L;

    /**
     * Bound to the main looper, so the task runs on the UI thread whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    TitleBlinker(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a running blinker is not scheduled twice. */
    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // The task runs before the next post, so one tick finishes before the next is queued.
        task.run();
        handler.postDelayed(this, PERIOD_MS);
    }
}
