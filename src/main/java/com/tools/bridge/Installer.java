/*
 * Per-game install jobs keyed by gameId, started from an APK file or a package name, ending with a
 * bundleId or an error.
 */
package com.tools.bridge;

public interface Installer {
    interface Callback {
        void onProgress(String gameId, float percent);
        void onSuccess(String gameId, String bundleId);
        void onFailure(String gameId, String error);
    }

    boolean isRunning(String gameId);

    void startInstallFile(String gameId, String apkPath);

    void startInstallPackage(String gameId, String packageName);
}
