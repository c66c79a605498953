/*
 * Downloads APK files over HTTP on a small worker pool, keyed by game ID, and reports progress,
 * success or failure to a Callback through the Scheduler. start puts a Task in the running map
 * under the object lock and submits runDownload; cancel removes that Task and sets its flag; the
 * worker removes its own entry when it finishes. Each download writes to a .part file under
 * cacheDir/papaya_real, resumes with a Range request when that file exists, follows redirects by
 * hand, and renames the file to .apk when complete. An existing non-empty .apk is reported as
 * success without a request.
 */
package com.tools.bridge.download;

import android.util.Log;

import com.tools.bridge.Downloader;
import com.tools.bridge.Scheduler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 真 HTTP 下载实现。
 *
 * 设计要点：
 *  - 基于 JDK {@link HttpURLConnection},不引入第三方网络库;
 *  - 进度推送**节流**：≥ {@value #PROGRESS_INTERVAL_MS}ms 或 ≥ 256KB 触发一次回调;
 *  - 最大并发 3;
 *  - 缓存目录固定为 {@code <cacheDir>/papaya_real/<gameId>.apk};
 *  - 取消语义：调用 {@link #cancel(String)} 后,正在执行的下载会在下一次读循环入口
 *    检测到 cancelled 标志位而退出,留下 .part 临时文件不计入结果,后续可断点续传;
 *  - 重定向：跟随 301/302/303/307/308 跳转,最多 5 次。
 */
public final class RealDownloader implements Downloader {

    private static final String TAG = "BridgeMock";

    /** 最大并发下载数。 */
    private static final int MAX_CONCURRENT = 3;
    /** 进度推送频率：≥ 200ms 或 ≥ 256KB 触发一次回调。 */
    private static final long PROGRESS_INTERVAL_MS = 200L;
    /**
     * Progress fires when either limit is reached, so a fast link reports about every 256 KB and a
     * slow one about every 200 ms.
     */
    private static final long PROGRESS_INTERVAL_BYTES = 256L * 1024L;
    /** 读取缓冲。 */
    private static final int BUFFER = 8 * 1024;
    /** 连接 + 读取超时。 */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS    = 30_000;

    /**
     * Core and maximum size are both MAX_CONCURRENT with an unbounded queue, so a fourth start
     * waits in the queue rather than getting a new thread.
     */
    private final ThreadPoolExecutor executor;
    private final Scheduler  scheduler;
    private final File       cacheDir;
    /**
     * Every callback on cb is posted through scheduler, never called directly from a worker
     * thread.
     */
    private final Callback   cb;

    /** 进行中任务的 Future + 取消标志。以 this 同步。 */
    private final Map<String, Task> running = new HashMap<>();

    /**
     * Holds the worker's Future and a cancelled flag; the flag is volatile because cancel writes
     * it on the caller's thread while the worker reads it in its read loop.
     */
    private static final class Task {
        Future<?>   future;
        volatile boolean cancelled = false;
    }

    public RealDownloader(Scheduler scheduler, File cacheDir, Callback cb) {
        this.scheduler = scheduler;
        this.cacheDir  = cacheDir;
        this.cb        = cb;
        ThreadFactory tf = new ThreadFactory() {
            private final AtomicInteger idx = new AtomicInteger(1);
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "apk-download-" + idx.getAndIncrement());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        };
        this.executor = new ThreadPoolExecutor(
                MAX_CONCURRENT, MAX_CONCURRENT,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                tf);
        // Lets idle core threads exit after 30 seconds; together with daemon threads this keeps an
        // idle downloader from holding threads.
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * True from the moment start registers the task until cancel or the worker's finish removes
     * it.
     */
    @Override
    public synchronized boolean isRunning(String gameId) {
        return running.containsKey(gameId);
    }

    @Override
    public synchronized void start(final String gameId, final String apkUrl) {
        // Null or empty arguments are ignored silently, and no callback fires for them.
        if (gameId == null || gameId.isEmpty() || apkUrl == null || apkUrl.isEmpty()) return;
        // A second start for a game already in progress is dropped, so one game never has two
        // workers writing the same .part file.
        if (running.containsKey(gameId)) return;

        final Task task = new Task();
        // Registered before submit and under the lock, so isRunning is already true when start
        // returns.
        running.put(gameId, task);
        task.future = executor.submit(new Runnable() {
            @Override public void run() { runDownload(gameId, apkUrl, task); }
        });
    }

    @Override
    public synchronized void cancel(String gameId) {
        Task t = running.remove(gameId);
        if (t != null) {
            t.cancelled = true;
            // cancel(true) interrupts the worker; if the task is still queued, FutureTask never
            // runs it, so no onFailure is posted for that game.
            if (t.future != null) t.future.cancel(true);
        }
    }

    /** worker 线程体。所有回调通过 {@link Scheduler#post} 投递。 */
    private void runDownload(final String gameId, final String apkUrl, final Task task) {
        File outDir = new File(cacheDir, "papaya_real");
        if (!outDir.exists() && !outDir.mkdirs()) {
            finishFailure(gameId, task, "无法创建缓存目录");
            return;
        }
        File apkFile  = new File(outDir, gameId + ".apk");
        File partFile = new File(outDir, gameId + ".apk.part");
        // Compares canonical paths, so a gameId whose path segments resolve outside outDir fails
        // here before any file is touched.
        if (!isInside(outDir, apkFile) || !isInside(outDir, partFile)) {
            finishFailure(gameId, task, "无效的游戏 ID");
            return;
        }

        // 已存在完整 APK 时不须重新下载。
        if (apkFile.exists() && apkFile.length() > 0) {
            finishSuccess(gameId, task, apkFile.getAbsolutePath());
            return;
        }

        HttpURLConnection conn = null;
        InputStream  in      = null;
        FileOutputStream fos = null;
        try {
            // 取 Range 起点：.part 文件存在则断点续传
            long startOffset = partFile.exists() ? partFile.length() : 0L;

            // 跟随 301/302/303/307/308 重定向,最多 5 次
            int redirectHops = 0;
            URL currentUrl = new URL(apkUrl);
            while (true) {
                // Each hop opens a new connection and reapplies the timeouts, headers and Range
                // offset, since redirects are handled in this loop, not by HttpURLConnection.
                conn = (HttpURLConnection) currentUrl.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android) PapayaDownloader/1.0");
                if (startOffset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + startOffset + "-");
                }
                conn.connect();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    try { conn.disconnect(); } catch (Exception ignore) {}
                    // Nulling conn keeps the finally block from disconnecting the same connection
                    // a second time.
                    conn = null;
                    if (loc == null || loc.isEmpty()) {
                        finishFailure(gameId, task, "重定向缺少 Location 头 (HTTP " + code + ")");
                        return;
                    }
                    // Location is resolved against the current URL, so relative targets such as
                    // "/files/a.apk" work.
                    URL nextUrl = new URL(currentUrl, loc);
                    if ("https".equalsIgnoreCase(currentUrl.getProtocol())
                            && !"https".equalsIgnoreCase(nextUrl.getProtocol())) {
                        finishFailure(gameId, task, "拒绝从 HTTPS 重定向到 HTTP");
                        return;
                    }
                    currentUrl = nextUrl;
                    // The counter rises before the check: redirects one to five are followed, and
                    // a sixth fails.
                    if (++redirectHops > 5) {
                        finishFailure(gameId, task, "重定向次数过多");
                        return;
                    }
                    Log.i(TAG, "redirect " + code + " -> " + currentUrl);
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    finishFailure(gameId, task, "下载失败 HTTP " + code);
                    return;
                }
                // 服务器不支持续传(未返回 206)时丢弃 .part 从头下载
                boolean append = startOffset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                if (startOffset > 0 && !append) {
                    partFile.delete();
                    startOffset = 0L;
                }
                long total = conn.getContentLengthLong();
                // With resume the Content-Length covers only the rest: a 4000-byte .part plus
                // Content-Length 6000 gives total 10000.
                if (append) total += startOffset;
                // An unknown length (negative) becomes 0, which later disables both the percentage
                // and the short-download check.
                if (total <= 0) total = 0L;

                in = conn.getInputStream();
                fos = new FileOutputStream(partFile, append);
                byte[] buf = new byte[BUFFER];
                long downloaded = startOffset;
                // Starting at 0 makes the first read always emit progress, because now minus 0
                // exceeds 200 ms.
                long lastProgressAt = 0L;
                long startedAt = System.currentTimeMillis();
                long lastProgressBytes = startOffset;
                while (!task.cancelled) {
                    int n = in.read(buf);
                    if (n == -1) break;
                    fos.write(buf, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressAt >= PROGRESS_INTERVAL_MS
                            || downloaded - lastProgressBytes >= PROGRESS_INTERVAL_BYTES) {
                        // Capped at 99.5 so 100 is sent only after the rename; with total 1000 and
                        // downloaded 1000 this still reports 99.5.
                        float pct = total > 0 ? Math.min(99.5f, downloaded * 100f / total) : 0f;
                        emitProgress(gameId, pct, formatSpeed(downloaded - lastProgressBytes,
                                Math.max(1, now - (lastProgressAt == 0 ? startedAt : lastProgressAt))));
                        lastProgressAt    = now;
                        lastProgressBytes = downloaded;
                    }
                }
                try { fos.flush(); } catch (IOException ignore) {}
                // The .part file is kept on cancel, so a later start resumes from its length.
                if (task.cancelled) {
                    finishFailure(gameId, task, "下载已取消");
                    return;
                }
                if (total > 0 && downloaded < total) {
                    // 字节数不足视为网络中断,认为下载不完整
                    finishFailure(gameId, task, "下载中断,字节数不足 (" + downloaded + "/" + total + ")");
                    return;
                }
                // 重命名前先关闭输出流
                try { fos.close(); } catch (IOException ignore) {}
                fos = null;
                break;
            }

            // 重命名为最终 APK 文件
            apkFile.delete();
            if (!partFile.renameTo(apkFile)) {
                finishFailure(gameId, task, "下载完成但无法重命名缓存文件");
                return;
            }
            emitProgress(gameId, 100f, "");
            finishSuccess(gameId, task, apkFile.getAbsolutePath());
        } catch (SocketTimeoutException ex) {
            finishFailure(gameId, task, "下载超时");
        } catch (UnknownHostException ex) {
            finishFailure(gameId, task, "网络不可达: " + ex.getMessage());
        } catch (IOException ex) {
            finishFailure(gameId, task, "网络异常: " + ex.getMessage());
        } catch (Exception ex) {
            finishFailure(gameId, task, "下载失败: " + ex.getClass().getSimpleName());
        } finally {
            closeQuietly(in);
            closeQuietly(fos);
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Posts the progress callback through the scheduler, so it runs on whatever thread the
     * Scheduler uses.
     */
    private void emitProgress(final String gameId, final float percent, final String speed) {
        scheduler.post(new Runnable() {
            @Override public void run() { cb.onProgress(gameId, percent, speed); }
        });
    }

    private void finishSuccess(final String gameId, final Task task, final String apkPath) {
        // The two-argument remove only drops the entry if it still maps to this task, so a newer
        // task started after a cancel stays registered.
        synchronized (this) { running.remove(gameId, task); }
        scheduler.post(new Runnable() { @Override public void run() { cb.onSuccess(gameId, apkPath); } });
    }

    private void finishFailure(final String gameId, final Task task, final String reason) {
        synchronized (this) { running.remove(gameId, task); }
        scheduler.post(new Runnable() { @Override public void run() { cb.onFailure(gameId, reason); } });
    }

    private static String formatSpeed(long bytesIn, long dtMs) {
        // Zero bytes or zero time yields "0 KB/s" rather than dividing by zero.
        if (dtMs <= 0 || bytesIn <= 0) return "0 KB/s";
        double bps = bytesIn * 1000.0 / dtMs;
        // Switches units at 1 MiB/s: 2097152 B/s formats as "2.0 MB/s", and 1048575 B/s as "1024.0
        // KB/s".
        if (bps >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB/s", bps / (1024 * 1024));
        }
        return String.format(Locale.US, "%.1f KB/s", bps / 1024);
    }

    /**
     * Null is allowed; close errors are ignored so cleanup in finally never throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignore) {}
    }

    private static boolean isInside(File dir, File f) {
        try {
            // The trailing separator stops a sibling such as "papaya_real2" from passing as inside
            // "papaya_real"; if canonicalization throws, the file counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
