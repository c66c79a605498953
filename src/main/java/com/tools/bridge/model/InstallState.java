/*
 * Holds one game's mutable download and install progress, with display details. A new state starts
 * at Status.idle, and every other field keeps its Java default.
 */
package com.tools.bridge.model;

public final class InstallState {
    public String gameId;
    public Status status;
    public float percent;
    public String speed;
    public String apkPath;
    public String bundleId;
    public String gameName;
    public String iconUrl;
    public long updatedAt;

    public InstallState(String gameId) {
        this.gameId = gameId;
        this.status = Status.idle;
    }
}
