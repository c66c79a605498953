/*
 * Each public call checks its arguments and forwards them to the wrap with a ResultCallback. It
 * then turns success, failure or a synchronous throw into one SimpleCallback result, posted
 * through the scheduler, so the caller is never answered inside its own call. warmup only logs.
 * launch, after a first success, schedules a second launch on the scheduler whose outcome is never
 * reported.
 */
package com.tools.bridge.blackbox;

import android.os.SystemClock;
import android.util.Log;

import com.ralratia.bbwrap.BlackboxWrap;
import com.ralratia.bbwrap.ResultCallback;
import com.tools.bridge.Scheduler;

import java.io.File;
import java.util.List;

import kotlin.Unit;

/**
 * 黑盒引擎的薄封装层: 调用 wrap, 并把结果经 scheduler 回调给上层。
 *
 * launch 首次成功后, 延迟一段时间再启动一次同一包名; 第二次的结果只打日志。
 */
public final class BlackboxEngine {

    private static final String TAG = "BlackboxEngine";

    /** 首次 launch 成功后到第二次 launch 的延迟 */
    private static final long SECOND_LAUNCH_DELAY_MS = 900L;

    /**
     * detail is null on success and an error text on failure; the text can itself be null when the
     * exception carries no message.
     */
    public interface SimpleCallback {
        void onResult(boolean success, String detail);
    }

    /**
     * Every call in this class goes to this one wrap, and getWrap hands out the same instance.
     */
    private final BlackboxWrap wrap;
    private final Scheduler scheduler;

    public BlackboxEngine(BlackboxWrap wrap, Scheduler scheduler) {
        this.wrap = wrap;
        this.scheduler = scheduler;
    }

    public BlackboxWrap getWrap() {
        return wrap;
    }

    /**
     * 预热黑盒 service 连接: 调一次 {@link BlackboxWrap#getInstalledApps}。
     * 成功/失败都只打 log。
     */
    public void warmup() {
        // elapsedRealtime is monotonic, so the logged duration is not affected by wall-clock
        // changes.
        final long t0 = SystemClock.elapsedRealtime();
        try {
            wrap.getInstalledApps(0, new ResultCallback<List<Object>>() {
                @Override
                public void onSuccess(List<Object> result) {
                    long dt = SystemClock.elapsedRealtime() - t0;
                    Log.i(TAG, "warmup ok, service bound in " + dt + "ms, apps="
                            + (result == null ? 0 : result.size()));
                }

                @Override
                public void onFailed(Exception e) {
                    long dt = SystemClock.elapsedRealtime() - t0;
                    Log.w(TAG, "warmup failed in " + dt + "ms (will retry on real launch): "
                            + (e == null ? "" : e.getMessage()));
                }
            });
        } catch (Throwable t) {
            // Catches anything thrown synchronously by the wrap, so warmup never passes an error
            // up to its caller.
            Log.w(TAG, "warmup threw: " + t.getMessage(), t);
        }
    }

    public void launch(final String bundleId, final SimpleCallback cb) {
        Log.i(TAG, "launch() entry, bundleId=" + bundleId);
        // Only null or empty counts as blank; a whitespace-only name is passed through to the
        // wrap.
        if (isBlank(bundleId)) {
            post(cb, false, "包名为空");
            return;
        }
        final long t0 = SystemClock.elapsedRealtime();
        try {
            // The wrap's callback thread is not fixed here, which is why every result is routed
            // through post.
            wrap.launchApp(bundleId, 0, new ResultCallback<Unit>() {
                @Override
                public void onSuccess(Unit result) {
                    long dt = SystemClock.elapsedRealtime() - t0;
                    Log.i(TAG, "1st launch SUCCESS bundleId=" + bundleId
                            + " cost=" + dt + "ms -> schedule 2nd launch in "
                            + SECOND_LAUNCH_DELAY_MS + "ms");
                    // The caller hears success first. For example, a first success at time T
                    // delivers cb right after T and runs secondLaunch at T+900 ms, whatever the
                    // caller does in the meantime.
                    post(cb, true, null);
                    // 首次成功后延迟再启动一次
                    scheduler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            secondLaunch(bundleId);
                        }
                    }, SECOND_LAUNCH_DELAY_MS);
                }

                @Override
                public void onFailed(Exception e) {
                    String detail = e == null ? "启动失败" : e.getMessage();
                    Log.w(TAG, "1st launch FAILED bundleId=" + bundleId
                            + " err=" + detail);
                    post(cb, false, detail);
                }
            });
        } catch (Throwable t) {
            // A synchronous throw is reported the same way as onFailed, with its message as
            // detail.
            Log.w(TAG, "1st launch THREW bundleId=" + bundleId
                    + " err=" + t.getMessage(), t);
            post(cb, false, t.getMessage());
        }
    }

    /** 2nd launch 不告知上层调用方(1st launch 已告知成功)。失败仅打日志。 */
    private void secondLaunch(final String bundleId) {
        // Runs as a scheduler task; nothing it does reaches the caller's callback.
        Log.i(TAG, "2nd launch FIRE bundleId=" + bundleId);
        final long t0 = SystemClock.elapsedRealtime();
        try {
            wrap.launchApp(bundleId, 0, new ResultCallback<Unit>() {
                @Override
                public void onSuccess(Unit result) {
                    long dt = SystemClock.elapsedRealtime() - t0;
                    Log.i(TAG, "2nd launch SUCCESS bundleId=" + bundleId
                            + " cost=" + dt + "ms");
                }

                @Override
                public void onFailed(Exception e) {
                    // 失败忽略, 只打日志
                    Log.w(TAG, "2nd launch FAILED (ignored) bundleId=" + bundleId
                            + " err=" + (e == null ? "" : e.getMessage()));
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "2nd launch THREW (ignored) bundleId=" + bundleId
                    + " err=" + t.getMessage());
        }
    }

    /**
     * Same shape as launch but without the follow-up: one posted result per call.
     */
    public void uninstall(String bundleId, final SimpleCallback cb) {
        if (isBlank(bundleId)) {
            post(cb, false, "包名为空");
            return;
        }
        try {
            wrap.uninstallPackage(bundleId, 0, new ResultCallback<Unit>() {
                @Override
                public void onSuccess(Unit result) {
                    post(cb, true, null);
                }

                @Override
                public void onFailed(Exception e) {
                    String detail = e == null ? "卸载失败" : e.getMessage();
                    post(cb, false, detail);
                }
            });
        } catch (Throwable t) {
            post(cb, false, t.getMessage());
        }
    }

    public void getIcon(String bundleId, File outputFile, final SimpleCallback cb) {
        // Either missing argument fails fast without touching the wrap.
        if (isBlank(bundleId) || outputFile == null) {
            post(cb, false, "参数为空");
            return;
        }
        try {
            // Parent folders are created first; if mkdirs fails, the wrap call still runs and its
            // failure comes back through onFailed or the catch.
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            wrap.getIcon(bundleId, outputFile, 0, new ResultCallback<Unit>() {
                @Override
                public void onSuccess(Unit result) {
                    post(cb, true, null);
                }

                @Override
                public void onFailed(Exception e) {
                    String detail = e == null ? "导出图标失败" : e.getMessage();
                    post(cb, false, detail);
                }
            });
        } catch (Throwable t) {
            post(cb, false, t.getMessage());
        }
    }

    /**
     * Every path, including immediate argument errors, delivers through postDelayed with zero
     * delay, so cb always runs later as a scheduler task; a null cb means the result is dropped.
     */
    private void post(final SimpleCallback cb, final boolean success, final String error) {
        if (cb == null) return;
        scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.onResult(success, error);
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
