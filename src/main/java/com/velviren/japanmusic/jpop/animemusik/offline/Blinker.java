/*
 * Repeats a task on the main looper: start() runs it at once on the caller's thread, then the tick
 * reposts itself every INTERVAL_MS while running stays true. stop() clears the flag and removes
 * the pending tick, so start() can be called again later.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task now and then every 500 ms on the main thread until stopped.
 */
public final class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The first run happens synchronously in start(), so start() belongs on the main thread
        // like every later tick.
        tick.run();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
