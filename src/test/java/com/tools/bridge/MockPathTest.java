/*
 * Drives VirtualSpaceBridge through its mock download, install and launch paths under Robolectric.
 * Each test collects every script the bridge emits and checks callback names, ids and ok flags
 * inside them. Each test starts from cleared singletons. setUp speeds up the mock, and tearDown
 * restores both static DebugFlags values because static flags outlive the test. One test builds a
 * bridge by hand; the other uses the app singleton with the real engine switched off.
 */
package com.tools.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Harness.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 13: the simulated download, install and launch. */
@RunWith(RobolectricTestRunner.class)
public class MockPathTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the scripts from the hand-built bridge in the order they are emitted; has() searches
     * it.
     */
    private final List<String> page = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Nulls VirtualSpaceBridge.INSTANCE and the other singletons by reflection, so a bridge
        // left by an earlier test is not reused by get().
        resetSingletons();
        DebugFlags.MOCK_SPEED_MULT = 20;
    }

    @After
    public void tearDown() {
        // Static flags persist across tests in the same JVM, so both go back to their defaults
        // here whatever the test changed.
        DebugFlags.MOCK_SPEED_MULT = 1.0;
        DebugFlags.USE_REAL_BLACKBOX = true;
    }

    private VirtualSpaceBridge constructed() {
        // Collects each script into page instead of evaluating it, and always reports itself
        // ready.
        JsRunner runner = new JsRunner() {
            @Override public void runJs(String script) { page.add(script); }
            @Override public boolean isReady() { return true; }
        };
        // Built directly rather than through get(), so this bridge is separate from the shared
        // singleton; its files go under the app cache dir.
        return new VirtualSpaceBridge(new JsCallbackEmitter(runner), new MainThreadScheduler(),
                new PrefsKvStore(app), app.getCacheDir());
    }

    @Test
    public void mockDownloadThenInstallListsTheGameAndFailIdsFailAtTheirStep() throws Exception {
        VirtualSpaceBridge bridge = constructed();
        // The three ids take different branches: demo succeeds throughout, FAIL_DL_1 fails at
        // download, and FAIL_INST_1 downloads but fails later at install.
        for (String id : new String[]{"demo", "FAIL_DL_1", "FAIL_INST_1"}) bridge.downloadApk("mock://" + id, id, id);
        // Results arrive asynchronously. waitFor idles the main looper in 10 ms steps for up to 30
        // s until there is a result script for every id.
        waitFor(() -> has(page, "onApkDownloadResult", "FAIL_INST_1") && has(page, "onApkDownloadResult", "demo")
                && has(page, "onApkDownloadResult", "FAIL_DL_1"), "downloads");
        // The escaped quotes match JSON carried inside a JavaScript string literal, where each
        // quote appears as backslash-quote.
        assertTrue(has(page, "onApkDownloadResult", "\\\"ok\\\":false", "FAIL_DL_1"));

        for (String id : new String[]{"demo", "FAIL_INST_1"}) {
            assertTrue(has(page, "onApkDownloadResult", "\\\"ok\\\":true", id));
            // The saved location comes back from the status JSON after download and is handed to
            // installApk.
            String apkPath = new JSONObject(bridge.getVirtualInstallStatus(id)).getString("apkPath");
            bridge.installApk(apkPath, id, id);
        }
        waitFor(() -> has(page, "onVirtualInstallResult", "demo") && has(page, "onVirtualInstallResult", "FAIL_INST_1"),
                "installs");
        assertTrue(has(page, "onVirtualInstallResult", "\\\"ok\\\":true", "demo"));
        assertTrue(has(page, "onVirtualInstallResult", "\\\"ok\\\":false", "FAIL_INST_1"));
        // Only demo is listed: FAIL_DL_1 never reached install, and FAIL_INST_1's install reported
        // failure.
        JSONArray games = new JSONArray(bridge.getInstalledGames());
        assertEquals(1, games.length());
        assertEquals("demo", games.getJSONObject(0).getString("gameId"));
    }

    @Test
    public void withoutTheRealEngineGetKeepsTheMockInstallerAndLaunchesTheMockWay() {
        // Set before get(), so the singleton is built with the real engine switched off.
        DebugFlags.USE_REAL_BLACKBOX = false;
        VirtualSpaceBridge bridge = VirtualSpaceBridge.get(app);
        // recordJs attaches a recording WebView to the same get() singleton, so this list receives
        // the bridge's callbacks.
        List<String> scripts = recordJs(app);

        // only the mock installer takes a path that is no APK
        bridge.installApk("/data/mock.apk", "demo", "Mock Demo");
        waitFor(() -> has(scripts, "onVirtualInstallResult", "demo"), "install");
        assertTrue(has(scripts, "onVirtualInstallResult", "\\\"ok\\\":true", "demo"));
        bridge.launchVirtualGame("demo");
        // Checked with no waitFor, so the test expects the launch result to be recorded during
        // launchVirtualGame itself.
        assertTrue(has(scripts, "onVirtualLaunchResult", "\\\"ok\\\":true", "demo"));
        // The toast text is compared verbatim, prefix and the name given at install included.
        assertEquals("[Mock] 启动 Mock Demo", ShadowToast.getTextOfLatestToast());
    }
}
