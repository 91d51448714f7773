/*
 * A restartable one-shot timer on the main looper: each start cancels any pending timeout and
 * schedules a new one, so onTimeout fires only after a full quiet period.
 */
package com.brivirel.notepad.activity.analytics;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onTimeout on the UI thread once the given time has passed since the last start().
 */
public abstract class IdleTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long timeout;
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    public IdleTimer(long timeout) {
        this.timeout = timeout;
    }

    public abstract void onTimeout();

    public void start() {
        // Removing first keeps at most one callback pending. With a 5000 ms timeout, starts at 0
        // and at 3000 give a single call at 8000.
        stop();
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void stop() {
        handler.removeCallbacks(timeoutRunnable);
    }
}
