/*
 * Simulates downloading a game by posting a step task to the Scheduler over and over; each step
 * raises a per-game percent, reports progress with a made-up speed, and at 100 writes a small
 * placeholder apk and reports success. The running map links each game id to its step task; cancel
 * removes the entry and unposts the task, and each step first checks that its id is still in the
 * map.
 */
package com.tools.bridge.mock;

import com.tools.bridge.DebugFlags;
import com.tools.bridge.Downloader;
import com.tools.bridge.Scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class MockDownloader implements Downloader {

    private static final long BASE_STEP_MS = 300L;
    private static final Random RNG = new Random();

    private final Scheduler scheduler;
    private final File cacheDir;
    private final Callback cb;
    private final Map<String, Runnable> running = new HashMap<>();

    public MockDownloader(Scheduler scheduler, File cacheDir, Callback cb) {
        this.scheduler = scheduler;
        this.cacheDir = cacheDir;
        this.cb = cb;
    }

    @Override
    public boolean isRunning(String gameId) {
        return running.containsKey(gameId);
    }

    @Override
    public void start(String gameId, String downloadUrl) {
        if (running.containsKey(gameId)) return;
        final float[] percent = {0f};
        // Failure is decided once per start. It fires when percent reaches 30, which is the second
        // step at the earliest (15+15) and the fourth at the latest (8×4=32).
        final boolean[] failPlanned = {DebugFlags.forceDownloadFail || gameId.startsWith("FAIL_DL_")};
        Runnable step = new Runnable() {
            @Override
            public void run() {
                // A step that was already queued when cancel removed the id stops here instead of
                // reporting anything.
                if (!running.containsKey(gameId)) return;
                // nextInt(8) yields 0–7, so each step adds 8–15 percent, and a full download takes
                // about 7 to 13 steps.
                percent[0] += 8 + RNG.nextInt(8);
                if (failPlanned[0] && percent[0] >= 30f) {
                    running.remove(gameId);
                    cb.onFailure(gameId, "模拟下载失败");
                    return;
                }
                if (percent[0] >= 100f) {
                    percent[0] = 100f;
                    cb.onProgress(gameId, 100f, fakeSpeed());
                    String apk = writeMockApk(gameId);
                    // The entry is removed before the callback, so isRunning is false inside the
                    // callback and a start made from it is not ignored.
                    running.remove(gameId);
                    if (apk == null) cb.onFailure(gameId, "无法写入缓存 apk");
                    else cb.onSuccess(gameId, apk);
                    return;
                }
                cb.onProgress(gameId, percent[0], fakeSpeed());
                // The same Runnable instance is reposted, so the one stored in running stays the
                // task that cancel unposts.
                scheduler.postDelayed(this, scaled(BASE_STEP_MS));
            }
        };
        running.put(gameId, step);
        scheduler.postDelayed(step, scaled(BASE_STEP_MS));
    }

    @Override
    public void cancel(String gameId) {
        Runnable r = running.remove(gameId);
        if (r != null) scheduler.cancel(r);
    }

    /**
     * Divides the base delay by the speed multiplier. A multiplier of zero or less counts as 1,
     * and the result is at least 1 ms. For example, 300 ms with a multiplier of 4 gives 75 ms.
     */
    private static long scaled(long baseMs) {
        double mult = DebugFlags.MOCK_SPEED_MULT;
        return (long) Math.max(1, baseMs / (mult <= 0 ? 1 : mult));
    }

    private static String fakeSpeed() {
        // The speed is a random value from 12.0 up to 48.0 MB/s, and Locale.US keeps a dot as the
        // decimal mark.
        return String.format(Locale.US, "%.1f MB/s", 12 + RNG.nextDouble() * 36);
    }

    private String writeMockApk(String gameId) {
        try {
            File dir = new File(cacheDir, "papaya_mock");
            // Returns null on any failure, which start reports through onFailure.
            if (!dir.exists() && !dir.mkdirs()) return null;
            File apk = new File(dir, gameId + ".apk");
            FileOutputStream fos = new FileOutputStream(apk);
            try {
                fos.write(new byte[1024]);
            } finally {
                fos.close();
            }
            return apk.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
