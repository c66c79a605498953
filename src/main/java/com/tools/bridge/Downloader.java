/*
 * Per-game download jobs keyed by gameId, reporting progress and speed, then either an APK path or
 * an error.
 */
package com.tools.bridge;

public interface Downloader {
    interface Callback {
        void onProgress(String gameId, float percent, String speed);
        void onSuccess(String gameId, String apkPath);
        void onFailure(String gameId, String error);
    }

    boolean isRunning(String gameId);

    void start(String gameId, String url);

    void cancel(String gameId);
}
