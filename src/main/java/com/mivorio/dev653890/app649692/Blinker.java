package com.mivorio.dev653890.app649692;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the main thread every 500 ms between start() and stop(). start() may be called
 * again while running; the first tick comes after one interval.
 */
public class Blinker {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
