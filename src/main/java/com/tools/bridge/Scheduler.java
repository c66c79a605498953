package com.tools.bridge;

/**
 * postDelayed with 0 serves as a plain async post. cancel needs the same Runnable instance.
 */
public interface Scheduler {
    void postDelayed(Runnable task, long delayMillis);

    void post(Runnable task);

    void cancel(Runnable task);
}
