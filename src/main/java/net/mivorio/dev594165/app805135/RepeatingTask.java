/*
 * Keeps re-posting one Runnable to the main Looper's Handler until stopped; the running flag and
 * the pending callback together decide whether another tick happens.
 */
package net.mivorio.dev594165.app805135;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second, from start() until stop(). */
public class RepeatingTask {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick so that a stop() made from inside task.run() still ends the
            // loop: the post below runs after it anyway, and that next tick returns here.
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    /** First run half a second from now; does nothing while already running. */
    public void start() {
        if (running)
            return;
        running = true;
        // The only post made by start(); each later one comes from the tick itself, so there is
        // never more than one pending tick.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
