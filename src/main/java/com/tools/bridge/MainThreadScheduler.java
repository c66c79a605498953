/*
 * Scheduler backed by a main-looper Handler, so every task runs on the UI thread.
 */
package com.tools.bridge;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadScheduler implements Scheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    @Override
    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public void cancel(Runnable task) {
        // Removes only pending posts of this same Runnable instance, so callers must keep the
        // object they posted.
        handler.removeCallbacks(task);
    }
}
