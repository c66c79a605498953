/*
 * Global debug switches held as static volatile fields, so a write on one thread is seen by reads
 * on any other.
 */
package com.tools.bridge;

public final class DebugFlags {
    private DebugFlags() {}

    public static volatile double MOCK_SPEED_MULT = 1.0;
    public static volatile boolean USE_REAL_BLACKBOX = true;
    public static volatile boolean forceDownloadFail = false;
    public static volatile boolean forceInstallFail = false;
    public static volatile boolean forceCloneFail = false;
}
