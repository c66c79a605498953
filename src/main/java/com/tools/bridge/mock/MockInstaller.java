/*
 * Simulates installing a game with a repeating step task on the Scheduler, raising a per-game
 * percent until it succeeds or a planned failure fires. It follows the same running-map pattern as
 * the mock downloader, so isRunning and the step's own guard share one map.
 */
package com.tools.bridge.mock;

import com.tools.bridge.DebugFlags;
import com.tools.bridge.Installer;
import com.tools.bridge.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class MockInstaller implements Installer {

    private static final long BASE_STEP_MS = 200L;
    private static final Random RNG = new Random();

    private final Scheduler scheduler;
    private final Installer.Callback cb;
    private final Map<String, Runnable> running = new HashMap<>();

    public MockInstaller(Scheduler scheduler, Installer.Callback cb) {
        this.scheduler = scheduler;
        this.cb = cb;
    }

    @Override
    public boolean isRunning(String gameId) {
        return running.containsKey(gameId);
    }

    @Override
    public void startInstallFile(String gameId, String apkPath) {
        // The apk path is not used; both entry points run the same simulation.
        start(gameId);
    }

    @Override
    public void startInstallPackage(String gameId, String packageName) {
        start(gameId);
    }

    private void start(String gameId) {
        if (running.containsKey(gameId)) return;
        final float[] percent = {0f};
        final boolean[] failPlanned = {DebugFlags.forceInstallFail || gameId.startsWith("FAIL_INST_")};
        Runnable step = new Runnable() {
            @Override
            public void run() {
                if (!running.containsKey(gameId)) return;
                // Each step adds 15–25 percent, so a planned failure at 60 fires on the third step
                // (three steps give 45–75) or at the latest the fourth (4×15=60).
                percent[0] += 15 + RNG.nextInt(11);
                if (failPlanned[0] && percent[0] >= 60f) {
                    running.remove(gameId);
                    cb.onFailure(gameId, "模拟安装失败");
                    return;
                }
                if (percent[0] >= 100f) {
                    cb.onProgress(gameId, 100f);
                    // The entry is removed before onSuccess, so the callback sees isRunning as
                    // false.
                    running.remove(gameId);
                    // The second argument to success is always null here.
                    cb.onSuccess(gameId, null);
                    return;
                }
                cb.onProgress(gameId, percent[0]);
                scheduler.postDelayed(this, scaled(BASE_STEP_MS));
            }
        };
        running.put(gameId, step);
        scheduler.postDelayed(step, scaled(BASE_STEP_MS));
    }

    private static long scaled(long baseMs) {
        double mult = DebugFlags.MOCK_SPEED_MULT;
        return (long) Math.max(1, baseMs / (mult <= 0 ? 1 : mult));
    }

    /**
     * This nested interface adds nothing to Installer.Callback.
     */
    public interface Callback extends Installer.Callback {}
}
