package com.tools.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Harness.*;

import com.sun.net.httpserver.HttpServer;
import com.tools.bridge.download.RealDownloader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules the virtual-space jobs rest on: progress throttling, state fallbacks, download resume. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {
    private final List<String> js = new ArrayList<>();
    private final File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
    private final Map<String, String> kv = new HashMap<>();

    /** A bridge whose mock steps never run, so the test drives the callbacks itself. */
    private VirtualSpaceBridge bridge() {
        JsRunner page = new JsRunner() {
            @Override public void runJs(String script) { js.add(script); }
            @Override public boolean isReady() { return true; }
        };
        Scheduler never = new Scheduler() {
            @Override public void postDelayed(Runnable task, long delayMillis) {}
            @Override public void post(Runnable task) {}
            @Override public void cancel(Runnable task) {}
        };
        KvStore store = new KvStore() {
            @Override public String getString(String key, String def) { return kv.getOrDefault(key, def); }
            @Override public void putString(String key, String value) { kv.put(key, value); }
        };
        return new VirtualSpaceBridge(new JsCallbackEmitter(page), never, store, cacheDir);
    }

    private String status(VirtualSpaceBridge bridge, String gameId) throws Exception {
        return new JSONObject(bridge.getVirtualInstallStatus(gameId)).getString("status");
    }

    @Test
    public void progressIsSentOnAStepOfOnePercentOrAtTheEnd() throws Exception {
        VirtualSpaceBridge bridge = bridge();
        bridge.downloadApk("http://127.0.0.1/g.apk", "g", "G");
        for (float p : new float[]{40f, 40.5f, 41f, 99.5f, 100f}) bridge.onDownloadProgress("g", p, "1 MB/s");

        List<Double> sent = new ArrayList<>();
        for (String s : js) {
            if (s.contains("onApkDownloadProgress")) {
                String payload = s.substring(s.indexOf("(") + 1, s.lastIndexOf(")"));
                sent.add(new JSONObject(new org.json.JSONArray("[" + payload + "]").getString(0)).getDouble("percent"));
            }
        }
        assertEquals(Arrays.asList(40.0, 41.0, 99.5, 100.0), sent);
    }

    @Test
    public void failedStepsFallBackToTheLastUsableState() throws Exception {
        VirtualSpaceBridge bridge = bridge();
        bridge.installApk("/data/game.apk", "file", "File");
        bridge.onInstallFailure("file", "boom");
        JSONObject retry = new JSONObject(bridge.getVirtualInstallStatus("file"));
        assertEquals("downloaded", retry.getString("status"));
        assertEquals("/data/game.apk", retry.getString("apkPath"));

        bridge.cloneApp("com.example.clone");
        bridge.onInstallFailure("com.example.clone", "boom");
        assertEquals("idle", status(bridge, "com.example.clone"));
        assertTrue(has(js, "onCloneAppResult", "\\\"ok\\\":false", "com.example.clone"));

        bridge.downloadApk("http://127.0.0.1/d.apk", "dl", "Dl");
        bridge.onDownloadFailure("dl", "net");
        assertEquals("idle", status(bridge, "dl"));
    }

    @Test
    public void downloadResumesAPartFileAndRestartsWhenTheServerIgnoresRange() throws Exception {
        byte[] full = new byte[300_000];
        for (int i = 0; i < full.length; i++) full[i] = (byte) (i * 31);
        List<String> ranges = new ArrayList<>();
        HttpServer server = server();
        server.createContext("/range/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            send(ex, range == null ? 200 : 206, Arrays.copyOfRange(full, from, full.length));
        });
        server.createContext("/norange/", ex -> send(ex, 200, full));
        try {
            File dir = new File(cacheDir, "papaya_real");
            dir.mkdirs();
            Files.write(new File(dir, "resume.apk.part").toPath(), Arrays.copyOf(full, 1000));
            Files.write(new File(dir, "restart.apk.part").toPath(), new byte[777]);

            Map<String, String> done = new HashMap<>();
            CountDownLatch latch = new CountDownLatch(2);
            Scheduler now = new Scheduler() {
                @Override public void postDelayed(Runnable task, long delayMillis) { task.run(); }
                @Override public void post(Runnable task) { task.run(); }
                @Override public void cancel(Runnable task) {}
            };
            RealDownloader downloader = new RealDownloader(now, cacheDir, new Downloader.Callback() {
                @Override public void onProgress(String gameId, float percent, String speed) {}
                @Override public void onSuccess(String gameId, String apkPath) { done.put(gameId, apkPath); latch.countDown(); }
                @Override public void onFailure(String gameId, String error) { done.put(gameId, "failed " + error); latch.countDown(); }
            });
            downloader.start("resume", base(server) + "/range/g.apk");
            downloader.start("restart", base(server) + "/norange/g.apk");
            assertTrue(latch.await(20, TimeUnit.SECONDS));

            assertEquals(Arrays.asList("bytes=1000-"), ranges);
            assertArrayEquals(full, Files.readAllBytes(new File(done.get("resume")).toPath()));
            assertArrayEquals(full, Files.readAllBytes(new File(done.get("restart")).toPath()));
        } finally {
            server.stop(0);
        }
    }
}
