/*
 * Unit tests of VirtualSpaceBridge and RealDownloader without an activity. The bridge gets a
 * JsRunner that records each script into js, a Scheduler that drops every task and a KvStore
 * backed by kv, so the tests call its callbacks by hand and read what reached the page. The
 * downloader tests run real local HTTP and HTTPS servers and wait on CountDownLatch counts, while
 * a recording callback stores each result in done, keyed by gameId.
 */
package com.tools.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Harness.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tools.bridge.download.RealDownloader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The rules the virtual-space jobs rest on: progress throttling, state fallbacks, download resume. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {
    private final List<String> js = new ArrayList<>();
    private final File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * The bridge keeps its persistent state here, so a status read after a callback reflects what
     * the bridge wrote.
     */
    private final Map<String, String> kv = new HashMap<>();

    /** A bridge whose mock steps never run, so the test drives the callbacks itself. */
    private VirtualSpaceBridge bridge() {
        JsRunner page = new JsRunner() {
            @Override public void runJs(String script) { js.add(script); }
            @Override public boolean isReady() { return true; }
        };
        // Dropping every task keeps the bridge's own scheduled steps from running, so state
        // changes come only from the callbacks the test calls.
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
        // getVirtualInstallStatus returns a json object as a string, and only its status field is
        // needed here.
        return new JSONObject(bridge.getVirtualInstallStatus(gameId)).getString("status");
    }

    @Test
    public void progressIsSentOnAStepOfOnePercentOrAtTheEnd() throws Exception {
        VirtualSpaceBridge bridge = bridge();
        bridge.downloadApk("http://127.0.0.1/g.apk", "g", "G");
        // 40 is sent as the first value; 40.5 is dropped as less than one percent above it; 41 is
        // sent; 99.5 is sent, being 58.5 above; 100 is sent as the end although it is only 0.5
        // above.
        for (float p : new float[]{40f, 40.5f, 41f, 99.5f, 100f}) bridge.onDownloadProgress("g", p, "1 MB/s");

        List<Double> sent = new ArrayList<>();
        for (String s : js) {
            if (s.contains("onApkDownloadProgress")) {
                // The single argument of each progress call is a JSON string literal; wrapping it
                // in [] lets JSONArray unquote it, and the inner object gives percent.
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
        // After a failed install from a local file, the status falls back to downloaded and keeps
        // apkPath, so the install can be retried without a new download.
        bridge.onInstallFailure("file", "boom");
        JSONObject retry = new JSONObject(bridge.getVirtualInstallStatus("file"));
        assertEquals("downloaded", retry.getString("status"));
        assertEquals("/data/game.apk", retry.getString("apkPath"));

        // A clone has no file to fall back to, so its failure returns it to idle and sends
        // onCloneAppResult with ok false for that package.
        bridge.cloneApp("com.example.clone");
        bridge.onInstallFailure("com.example.clone", "boom");
        assertEquals("idle", status(bridge, "com.example.clone"));
        // The quotes are escaped because the result json sits inside the script as a string
        // literal.
        assertTrue(has(js, "onCloneAppResult", "\\\"ok\\\":false", "com.example.clone"));

        bridge.downloadApk("http://127.0.0.1/d.apk", "dl", "Dl");
        bridge.onDownloadFailure("dl", "net");
        assertEquals("idle", status(bridge, "dl"));
    }

    private final Map<String, String> done = new java.util.concurrent.ConcurrentHashMap<>();

    /** A downloader that runs its callbacks at once and records each result, counting them down. */
    private RealDownloader downloader(CountDownLatch finished) {
        Scheduler now = new Scheduler() {
            @Override public void postDelayed(Runnable task, long delayMillis) { task.run(); }
            @Override public void post(Runnable task) { task.run(); }
            @Override public void cancel(Runnable task) {}
        };
        return new RealDownloader(now, cacheDir, new Downloader.Callback() {
            @Override public void onProgress(String gameId, float percent, String speed) {}
            // Each outcome counts the latch down once, so a latch of n waits for n results; a
            // failure is stored as "failed " plus the error text.
            @Override public void onSuccess(String gameId, String apkPath) { done.put(gameId, apkPath); finished.countDown(); }
            @Override public void onFailure(String gameId, String error) { done.put(gameId, "failed " + error); finished.countDown(); }
        });
    }

    @Test
    public void downloadResumesAPartFileAndRestartsWhenTheServerIgnoresRange() throws Exception {
        byte[] full = new byte[300_000];
        // A repeating byte pattern, so a resume at the wrong offset shows up as a content
        // mismatch.
        for (int i = 0; i < full.length; i++) full[i] = (byte) (i * 31);
        List<String> ranges = new ArrayList<>();
        HttpServer server = server();
        server.createContext("/range/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips the non-digits from bytes=N- and serves from N with 206; without Range it
            // sends everything with 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            send(ex, range == null ? 200 : 206, Arrays.copyOfRange(full, from, full.length));
        });
        // This path ignores Range and always answers 200 with the whole file.
        server.createContext("/norange/", ex -> send(ex, 200, full));
        try {
            File dir = new File(cacheDir, "papaya_real");
            dir.mkdirs();
            // The resume part holds the real first 1000 bytes, so a correct resume asks for
            // bytes=1000- and appends the rest.
            Files.write(new File(dir, "resume.apk.part").toPath(), Arrays.copyOf(full, 1000));
            // The restart part holds 777 zero bytes, and its server answers 200, so the part must
            // be dropped and the file written from byte 0.
            Files.write(new File(dir, "restart.apk.part").toPath(), new byte[777]);

            CountDownLatch latch = new CountDownLatch(2);
            RealDownloader downloader = downloader(latch);
            downloader.start("resume", base(server) + "/range/g.apk");
            downloader.start("restart", base(server) + "/norange/g.apk");
            assertTrue(latch.await(20, TimeUnit.SECONDS));

            // Only the /range/ handler records headers, and it saw exactly one request, at the
            // resume offset.
            assertEquals(Arrays.asList("bytes=1000-"), ranges);
            // Both finished files equal the full 300 000 bytes; for restart this shows the 777
            // stale bytes were discarded, not kept in front.
            assertArrayEquals(full, Files.readAllBytes(new File(done.get("resume")).toPath()));
            assertArrayEquals(full, Files.readAllBytes(new File(done.get("restart")).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledWorkerLeavesTheRestartedDownloadRunning() throws Exception {
        // serving opens once the first byte is out; release and releaseAgain hold the first and
        // second responses before their last byte.
        CountDownLatch serving = new CountDownLatch(1), release = new CountDownLatch(1), releaseAgain = new CountDownLatch(1);
        HttpServer server = server();
        server.createContext("/slow/", ex -> {
            // The first request finds serving still at 1; the second arrives after it reached 0
            // and so waits on releaseAgain.
            boolean first = serving.getCount() == 1;
            // A content length of 2 with one byte sent leaves the client in the middle of the body
            // while the handler waits.
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(1);
                out.flush();
                serving.countDown();
                (first ? release : releaseAgain).await(20, TimeUnit.SECONDS);
                out.write(2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        try {
            CountDownLatch cancelled = new CountDownLatch(1), restarted = new CountDownLatch(2);
            // One latch drives two: cancelled opens on the first result and restarted on the
            // second, so the cancelled worker's result can be checked before the restart finishes.
            RealDownloader downloader = downloader(new CountDownLatch(0) {
                @Override public void countDown() { cancelled.countDown(); restarted.countDown(); }
            });
            downloader.start("again", base(server) + "/slow/g.apk");
            assertTrue(serving.await(20, TimeUnit.SECONDS));
            downloader.cancel("again");
            downloader.start("again", base(server) + "/slow/g.apk");
            release.countDown();
            assertTrue(cancelled.await(20, TimeUnit.SECONDS));
            // The cancelled worker reports a failure, yet isRunning still holds for the same
            // gameId, so its end left the restarted worker registered.
            assertEquals("failed 下载已取消", done.get("again"));
            assertTrue(downloader.isRunning("again"));

            releaseAgain.countDown();
            assertTrue(restarted.await(20, TimeUnit.SECONDS));
            // The second result overwrites done with a path to a file that exists, so the
            // restarted download completed.
            assertTrue(new File(done.get("again")).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSecureDownloadIsNotRedirectedToPlainHttp() throws Exception {
        File keys = new File(cacheDir, "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "local",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as both key and trust material, so the client trusts exactly this
        // self-signed certificate.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        HttpServer http = server();
        http.createContext("/", ex -> send(ex, 200, "apk"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every HTTPS path answers 302 to the plain HTTP server, which would serve the apk if the
        // redirect were followed.
        https.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", base(http) + "/g.apk");
            send(ex, 302, "");
        });
        https.start();
        SSLSocketFactory systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default socket factory changes for the whole process so the downloader's connection
        // trusts the test certificate; the finally block restores the system factory for later
        // tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            CountDownLatch latch = new CountDownLatch(1);
            downloader(latch).start("secure", "https://127.0.0.1:" + https.getAddress().getPort() + "/g.apk");
            assertTrue(latch.await(20, TimeUnit.SECONDS));
            // The downloader does not follow the redirect from HTTPS to HTTP and reports it as a
            // failure with this message.
            assertEquals("failed 拒绝从 HTTPS 重定向到 HTTP", done.get("secure"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
            https.stop(0);
            http.stop(0);
        }
    }
}
