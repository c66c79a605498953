package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.game.pawpaw_play.MainActivity;
import com.ralratia.bbwrap.BlackboxService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tools.DomainManager;
import com.tools.WebAppInterface;
import com.tools.bridge.VirtualSpaceBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Host set-up for the tests: a local HTTP server, the service binding Android would make, and the start. */
public final class Harness {
    private Harness() {}

    /** A server on 127.0.0.1 with no contexts yet. */
    public static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    public static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    public static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops the app's singletons left by an earlier test's application. */
    public static void resetSingletons() throws Exception {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        String[][] fields = {
                {"com.weldatra.shared.SharedData", "mInstance"}, {"com.tools.DomainManager", "mInstance"},
                {"com.tools.PromoteTools", "mInstance"}, {"com.tools.MCUtilsFactory", "mInstance"},
                {"com.tools.IconManager", "mInstance"}, {"com.tools.bridge.VirtualSpaceBridge", "INSTANCE"}};
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** What Android does when the app binds its own BlackboxService. */
    public static void bindBlackboxService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlackboxService.class),
                Robolectric.setupService(BlackboxService.class).onBind(null));
    }

    /** Points the stored domains at this machine, as a first launch that already happened would leave them. */
    public static void storeDomains(String localDomain, String s3Url) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("is_first_launch", false).commit();
        DomainManager.getInstance(app).setLocalDomain(localDomain);
        DomainManager.getInstance(app).setDynamicS3Url(s3Url);
    }

    public static MainActivity start() {
        bindBlackboxService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Starts the app against a page on a local server and waits until the WebView loads it. */
    public static MainActivity startLoaded(HttpServer server) {
        server.createContext("/", ex -> send(ex, 200, "<html></html>"));
        storeDomains(base(server) + "/", base(server) + "/s3.json");
        MainActivity activity = start();
        waitFor(() -> loadedUrl(activity) != null, "page load");
        return activity;
    }

    public static WebAppInterface bridge(MainActivity activity) {
        return (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /** Held here: the bridge holds its WebView weakly. */
    private static WebView page;

    /** Records every script the bridge sends to the page, once the page is ready. */
    public static List<String> recordJs(Context context) {
        List<String> scripts = new CopyOnWriteArrayList<>();
        page = new WebView(context) {
            @Override
            public void evaluateJavascript(String script, android.webkit.ValueCallback<String> cb) {
                scripts.add(script);
            }
        };
        VirtualSpaceBridge.get(context).attachWebView(page);
        VirtualSpaceBridge.get(context).onPageReady();
        return scripts;
    }

    public static boolean has(List<String> scripts, String... parts) {
        for (String s : scripts) {
            boolean all = true;
            for (String p : parts) all &= s.contains(p);
            if (all) return true;
        }
        return false;
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds (30 s at most).
     */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
