/*
 * Both start methods claim gameId in the running map before any work. Every later exit goes
 * through finishSuccess or finishFailure, which release the claim and post the outcome, so
 * isRunning stays true from the claim until the job reports. A file install checks the copied
 * file's size and parses its package name before calling the wrap, so unusable files fail without
 * reaching the engine. Argument errors go through postFailure, which never touches the map.
 */
package com.tools.bridge.blackbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.ralratia.bbwrap.BlackboxWrap;
import com.ralratia.bbwrap.ResultCallback;
import com.tools.bridge.Installer;
import com.tools.bridge.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import top.drararen.blackbox.entity.pm.InstallResult;

/**
 * 黑盒 APK 安装器。
 *
 * 行为模型：
 * - startInstallFile 在独立线程里把 APK 拷到 cacheDir(已在 cacheDir 内则直接用), 再交给黑盒安装。
 * - 结果通过 scheduler 回调; 进度用占位百分比（5% → 100%）。
 * - 同一 gameId 同时只跑一个任务。
 */
public final class BlackboxInstaller implements Installer {

    private static final String TAG = "BlackboxInstaller";

    private final BlackboxWrap wrap;
    private final Scheduler scheduler;
    private final File cacheDir;
    /**
     * Receives every progress, success and failure event, always through the scheduler.
     */
    private final Installer.Callback cb;
    private final Context appContext;
    /**
     * Keys are gameIds with a job in flight; putIfAbsent makes the claim atomic across threads.
     */
    private final ConcurrentHashMap<String, Boolean> running = new ConcurrentHashMap<>();
    private final Random rng = new Random();

    public BlackboxInstaller(BlackboxWrap wrap,
                             Scheduler scheduler,
                             File cacheDir,
                             Installer.Callback cb) {
        this.wrap = wrap;
        this.scheduler = scheduler;
        this.cacheDir = cacheDir;
        this.cb = cb;
        // Taken from the wrap's context and used only for PackageManager parsing.
        this.appContext = wrap.getContext().getApplicationContext();
    }

    @Override
    public boolean isRunning(String gameId) {
        return running.containsKey(gameId);
    }

    @Override
    public void startInstallFile(final String gameId, final String apkPath) {
        if (gameId == null || apkPath == null) {
            // Fails without claiming gameId, so isRunning stays false; gameId may be null in the
            // callback.
            postFailure(gameId, "参数为空");
            return;
        }
        // A second start for a busy gameId returns silently, with no callback of its own.
        if (running.putIfAbsent(gameId, Boolean.TRUE) != null) {
            return;
        }
        // Copying and parsing run on a new thread named after gameId, keeping file work off the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File src;
                try {
                    src = copyToCacheIfNeeded(apkPath);
                } catch (Exception e) {
                    finishFailure(gameId, "拷贝 APK 失败: " + e.getMessage());
                    return;
                }
                // length is 0 for a missing file, so size <= 0 covers both a vanished copy and an
                // empty one.
                final long size = src.length();
                final boolean canRead = src.canRead();
                final boolean exists = src.exists();
                Log.i(TAG, "installFromFile diag: path=" + src.getAbsolutePath()
                        + " exists=" + exists + " canRead=" + canRead + " size=" + size);
                if (!exists || size <= 0) {
                    finishFailure(gameId, "APK 文件丢失或为空 (size=" + size + ")");
                    return;
                }
                // 前置解析 APK packageName, 过滤 split APK / xapk / 损坏文件
                final String parsedPkg = parseApkPackageName(src.getAbsolutePath());
                Log.i(TAG, "installFromFile gameId=" + gameId + " parsedPkg=" + parsedPkg);
                if (parsedPkg == null) {
                    finishFailure(gameId,
                            "APK 解析失败:可能是 split APK / xapk,或文件损坏。请改用单个标准 APK");
                    return;
                }
                // 5% is sent only once the file has passed both checks.
                postProgress(gameId, 5f);
                try {
                    wrap.installFromFile(src.getAbsolutePath(), 0, new ResultCallback<InstallResult>() {
                        @Override
                        public void onSuccess(InstallResult result) {
                            // A result with success false is a failure even though onSuccess
                            // fired; its msg, or a default, becomes the error.
                            if (result != null && result.success) {
                                // 优先用结果里的 packageName, 否则用本地解析的
                                String realPkg = (result.packageName != null && !result.packageName.isEmpty())
                                        ? result.packageName
                                        : parsedPkg;
                                finishSuccess(gameId, realPkg);
                            } else {
                                String msg = result != null && !isBlank(result.msg) ? result.msg : "安装失败";
                                finishFailure(gameId, msg);
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {
                            finishFailure(gameId, e == null ? "安装异常" : e.getMessage());
                        }
                    });
                } catch (Throwable t) {
                    finishFailure(gameId, "调用引擎失败: " + t.getMessage());
                }
            }
        }, "bb-install-" + gameId).start();
    }

    @Override
    public void startInstallPackage(final String gameId, String packageName) {
        // A blank packageName falls back to gameId. For example, packageName "" with gameId
        // "com.a.b" installs "com.a.b", and if both are blank the call fails.
        final String pkg = isBlank(packageName) ? gameId : packageName;
        if (isBlank(pkg)) {
            postFailure(gameId, "参数为空");
            return;
        }
        if (running.putIfAbsent(gameId, Boolean.TRUE) != null) {
            return;
        }
        // Unlike startInstallFile, this path calls the wrap on the caller's thread.
        postProgress(gameId, 5f);
        try {
            wrap.installPackage(pkg, 0, new ResultCallback<InstallResult>() {
                @Override
                public void onSuccess(InstallResult result) {
                    if (result != null && result.success) {
                        // The engine's packageName wins when non-empty; otherwise pkg is reported
                        // as the bundleId.
                        String realPkg = (result.packageName != null && !result.packageName.isEmpty())
                                ? result.packageName
                                : pkg;
                        finishSuccess(gameId, realPkg);
                    } else {
                        String msg = result != null && !isBlank(result.msg) ? result.msg : "克隆失败";
                        finishFailure(gameId, msg);
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    finishFailure(gameId, e == null ? "克隆异常" : e.getMessage());
                }
            });
        } catch (Throwable t) {
            finishFailure(gameId, "调用引擎失败: " + t.getMessage());
        }
    }

    /**
     * Returns src unchanged when it already lies under cacheDir, and a fresh copy otherwise.
     * Throws if src is missing or unreadable, which the caller turns into a copy failure.
     */
    private File copyToCacheIfNeeded(String apkPath) throws Exception {
        File src = new File(apkPath);
        if (!src.exists() || !src.canRead()) {
            throw new IllegalStateException("APK 不存在或不可读: " + apkPath);
        }
        // 已经是 cacheDir 内的文件 → 直接复用
        try {
            // Canonical paths resolve symlinks and .. parts before the prefix test; for example,
            // cacheDir /x/cache and src /x/cache/a.apk means src is reused. If canonicalisation
            // throws, the file is copied instead.
            if (src.getCanonicalPath().startsWith(cacheDir.getCanonicalPath())) {
                return src;
            }
        } catch (Exception ignored) {
        }
        if (!cacheDir.exists()) cacheDir.mkdirs();
        // The random part and the current time in millis make name clashes between concurrent
        // copies unlikely.
        File dest = new File(cacheDir, "bb-" + Math.abs(rng.nextInt()) + "-" + new Date().getTime() + ".apk");
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[64 * 1024];
            // read returns -1 at end of stream, which ends the copy loop.
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            return dest;
        } finally {
            // Each close has its own try, so a failing input close still lets the output close.
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Progress, like every other outcome, is posted with zero delay, so Installer.Callback is only
     * ever called from a scheduler task.
     */
    private void postProgress(final String gameId, final float percent) {
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.onProgress(gameId, percent);
            }
        }, 0L);
    }

    private void postFailure(final String gameId, final String error) {
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.onFailure(gameId, error);
            }
        }, 0L);
    }

    private void finishSuccess(final String gameId, final String bundleId) {
        // The claim is released before posting, so by the time onSuccess runs, a new start for the
        // same gameId is accepted.
        running.remove(gameId);
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 100% and success go in one task so nothing can come between them.
                cb.onProgress(gameId, 100f);
                cb.onSuccess(gameId, bundleId);
            }
        }, 0L);
    }

    /**
     * 用 PackageManager 解析 APK 的 packageName。
     * 返回 null = 解析失败。
     */
    private String parseApkPackageName(String apkPath) {
        try {
            // getPackageArchiveInfo returns null for files it cannot parse, and that null falls
            // through to the final return.
            PackageInfo pi =
                    appContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (pi != null && pi.packageName != null && !pi.packageName.isEmpty()) {
                return pi.packageName;
            }
        } catch (Throwable t) {
            Log.w(TAG, "parseApkPackageName failed: " + t.getMessage());
        }
        return null;
    }

    private void finishFailure(final String gameId, final String error) {
        running.remove(gameId);
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.onFailure(gameId, error);
            }
        }, 0L);
    }

    /**
     * Blank means null or empty only; whitespace counts as a value.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }
}
