package com.bradetec.azzalzalah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread: posting runnable once keeps it ticking until
 * its callbacks are removed from handler.
 */
final class BlinkTask {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    final Runnable runnable;
    boolean running;

    BlinkTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}
