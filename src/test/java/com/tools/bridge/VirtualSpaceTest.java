/*
 * Exercises the bridge on a fully started MainActivity against a local HTTP server, with the
 * engine's service bound. The flows covered are APK download, install from a bundled test APK,
 * phone-app cloning, launch, uninstall, the launchable user-app list and picking a local APK
 * through a document provider. setUp registers the server routes before the page is loaded, takes
 * the bridge the WebView exposes as "Android", and records the scripts sent back to the page. Most
 * tests start an operation, wait until its callback script appears, then check the ok flag and the
 * state reported by getVirtualInstallStatus or getInstalledGames.
 */
package com.tools.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Harness.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.game.pawpaw_play.MainActivity;
import com.tools.WebAppInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import top.drararen.blackbox.BlackBoxCore;

import testsupport.AppTestBase;

/** Jobs 5 to 11, through the page's bridge on the running app, with the engine's service bound. */
@RunWith(RobolectricTestRunner.class)
public class VirtualSpaceTest extends AppTestBase {
    /**
     * The package name inside demo-game.apk; it is used to check the engine's package manager and
     * the listed bundleId.
     */
    private static final String GAME_PKG = "com.example.demogame";

    private MainActivity activity;
    private WebAppInterface bridge;
    private List<String> page;
    private File apk;
    /**
     * Kept so downloads and copies can be checked byte-length for byte-length against the served
     * APK.
     */
    private byte[] apkBytes;

    @Before
    public void setUp() throws Exception {
        apk = new File(getClass().getResource("/demo-game.apk").toURI());
        apkBytes = Files.readAllBytes(apk.toPath());
        // Every path under /games/ returns the same APK bytes, so one.apk, two.apk and moved.apk
        // all resolve to it.
        server.createContext("/games/", ex -> send(ex, 200, apkBytes));
        server.createContext("/missing/", ex -> send(ex, 404, ""));
        // The 302 points at a relative location under /games/, so a client that follows redirects
        // lands on the handler above.
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/games/moved.apk");
            send(ex, 302, "");
        });
        // startLoaded adds the "/" page route, stores this server as the domains, binds
        // BlackboxService, starts the activity and waits for the WebView to load.
        activity = startLoaded(server);
        bridge = bridge(activity);
        // Scripts for the page are captured here rather than evaluated, so tests can search them
        // with has().
        page = recordJs(activity);
    }

    private JSONObject status(String gameId) throws Exception {
        return new JSONObject(bridge.getVirtualInstallStatus(gameId));
    }

    /**
     * Waits for any install result for gameId, success or failure; callers assert which one
     * arrived.
     */
    private void install(String gameId) {
        bridge.installApk(gameId, apk.getPath(), "Demo");
        waitFor(() -> has(page, "onVirtualInstallResult", gameId), "install result");
    }

    @Test
    public void downloadWritesEachApkUnderTheCache() throws Exception {
        // Both downloads are started before waiting, so they may run at the same time and must be
        // kept apart by id.
        bridge.downloadApk("g1", base(server) + "/games/one.apk", "One");
        bridge.downloadApk("g2", base(server) + "/games/two.apk", "Two");
        waitFor(() -> has(page, "onApkDownloadResult", "g1") && has(page, "onApkDownloadResult", "g2"), "downloads");

        for (String id : new String[]{"g1", "g2"}) {
            assertTrue(has(page, "onApkDownloadProgress", id));
            assertTrue(has(page, "onApkDownloadResult", "\\\"ok\\\":true", id));
            JSONObject s = status(id);
            assertEquals("downloaded", s.getString("status"));
            File file = new File(s.getString("apkPath"));
            // The string-prefix check requires each saved file to live under the activity's cache
            // directory.
            assertTrue(file.getPath().startsWith(activity.getCacheDir().getPath()));
            // An equal length against the served bytes shows the whole body was written.
            assertEquals(apkBytes.length, file.length());
        }
    }

    @Test
    public void downloadFollowsRedirectsAndReportsHttpErrors() throws Exception {
        bridge.downloadApk("moved", base(server) + "/moved", "Moved");
        bridge.downloadApk("gone", base(server) + "/missing/game.apk", "Gone");
        waitFor(() -> has(page, "onApkDownloadResult", "moved") && has(page, "onApkDownloadResult", "gone"), "downloads");

        // The redirected request ends at /games/moved.apk, so it completes as a normal download.
        assertEquals("downloaded", status("moved").getString("status"));
        // A 404 must produce a failed result whose script also carries the status text.
        assertTrue(has(page, "onApkDownloadResult", "\\\"ok\\\":false", "HTTP 404", "gone"));
        // After the failure the status reads idle rather than any download state.
        assertEquals("idle", status("gone").getString("status"));
    }

    @Test
    public void installedGameIsListedAndKeptAcrossRestarts() throws Exception {
        install("game1");
        assertTrue(has(page, "onVirtualInstallResult", "\\\"ok\\\":true", "game1"));
        JSONObject listed = new JSONArray(bridge.getInstalledGames()).getJSONObject(0);
        assertEquals("game1", listed.getString("gameId"));
        assertEquals(GAME_PKG, listed.getString("bundleId"));
        // The engine's own package manager must know the package for user 0, not only the bridge's
        // list.
        assertNotNull(BlackBoxCore.getBPackageManager().getApplicationInfo(GAME_PKG, 0, 0));

        // A second bridge built from scratch over the same context must still list the game, so
        // the list comes from the key-value store, not the first bridge's memory.
        VirtualSpaceBridge restarted = new VirtualSpaceBridge(new JsCallbackEmitter(new WebViewJsRunner()),
                new MainThreadScheduler(), new PrefsKvStore(activity), activity.getCacheDir());
        assertEquals(GAME_PKG, new JSONArray(restarted.getInstalledGames()).getJSONObject(0).getString("bundleId"));
    }

    @Test
    public void aFileThatIsNotAnApkDoesNotInstall() throws Exception {
        File notApk = new File(activity.getCacheDir(), "junk.apk");
        // A file with an .apk name but plain-text content, written where downloads normally go.
        Files.write(notApk.toPath(), "not an apk".getBytes());
        bridge.installApk("junk", notApk.getPath(), "Junk");
        waitFor(() -> has(page, "onVirtualInstallResult", "junk"), "install result");
        assertTrue(has(page, "onVirtualInstallResult", "\\\"ok\\\":false", "junk"));
        // A failed install leaves the list as an empty JSON array.
        assertEquals("[]", bridge.getInstalledGames());
    }

    /**
     * Registers a fake phone app with Robolectric's package manager. system sets FLAG_SYSTEM, and
     * launchable adds an activity named pkg + ".Main" with a MAIN/LAUNCHER filter so launcher
     * queries find it.
     */
    private void installPhoneApp(String pkg, String label, boolean system, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(activity.getPackageManager()).installPackage(info);
        if (launchable) {
            android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                // The filter call declares a checked exception for an unknown activity; the
                // activity was added just above, and any failure is rethrown as a test error.
                shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void cloneAppOfAPhoneAppListsIt() throws Exception {
        installPhoneApp("com.example.chat", "Chat", false, true);
        // One real package and one that was never registered; both must get a result script.
        bridge.cloneApp("com.example.chat");
        bridge.cloneApp("com.example.absent");
        waitFor(() -> has(page, "onCloneAppResult", "com.example.chat")
                && has(page, "onCloneAppResult", "com.example.absent"), "clone results");

        assertTrue(has(page, "onCloneAppResult", "\\\"ok\\\":true", "com.example.chat"));
        assertTrue(has(page, "onCloneAppResult", "\\\"ok\\\":false", "com.example.absent"));
        JSONArray games = new JSONArray(bridge.getInstalledGames());
        assertEquals(1, games.length());
        // The listed name is the app's label, not its package name.
        assertEquals("Chat", games.getJSONObject(0).getString("name"));
    }

    @Test
    public void launchStartsTheEngineLauncherForTheGame() throws Exception {
        install("game1");
        // Clears activities queued during start-up and install, so the next started activity is
        // the one the launch makes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bridge.launchVirtualGame("game1");
        waitFor(() -> has(page, "onVirtualLaunchResult", "game1"), "launch result");

        assertTrue(has(page, "onVirtualLaunchResult", "\\\"ok\\\":true", "game1"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The launch goes through the engine's LauncherActivity rather than starting the game's
        // package directly.
        assertEquals("top.drararen.blackbox.app.LauncherActivity", started.getComponent().getClassName());
        assertEquals(GAME_PKG, started.getStringExtra("launch_pkg"));
        // The game's own intent travels as a parcelable extra, targeted at the game package.
        Intent real = started.getParcelableExtra("launch_intent");
        assertEquals(GAME_PKG, real.getPackage());

        // An id that was never installed must fail rather than start anything.
        bridge.launchVirtualGame("unknown");
        waitFor(() -> has(page, "onVirtualLaunchResult", "unknown"), "launch result");
        assertTrue(has(page, "onVirtualLaunchResult", "\\\"ok\\\":false", "unknown"));
    }

    @Test
    public void uninstallRemovesTheGameFromTheEngineAndTheList() throws Exception {
        install("game1");
        bridge.uninstallVirtualGame("game1");
        bridge.uninstallVirtualGame("unknown");
        waitFor(() -> has(page, "onVirtualUninstallResult", "game1")
                && has(page, "onVirtualUninstallResult", "unknown"), "uninstall results");

        assertTrue(has(page, "onVirtualUninstallResult", "\\\"ok\\\":true", "game1"));
        assertTrue(has(page, "onVirtualUninstallResult", "\\\"ok\\\":false", "unknown"));
        // After uninstall the engine returns null for the package.
        assertNull(BlackBoxCore.getBPackageManager().getApplicationInfo(GAME_PKG, 0, 0));
        assertEquals("[]", bridge.getInstalledGames());
    }

    @Test
    public void systemAppsListHoldsLaunchableUserAppsOnly() throws Exception {
        // Three apps cover each exclusion: Chat is a launchable user app, Settings is a launchable
        // system app, and Widget is a user app with no launcher activity.
        installPhoneApp("com.example.chat", "Chat", false, true);
        installPhoneApp("com.example.settings", "Settings", true, true);
        installPhoneApp("com.example.widget", "Widget", false, false);

        JSONArray apps = new JSONArray(bridge.getSystemInstalledApps());
        assertEquals(1, apps.length());
        assertEquals("com.example.chat", apps.getJSONObject(0).getString("packageName"));
        assertEquals("Chat", apps.getJSONObject(0).getString("name"));
        // Icons are sent inline as a PNG data URI.
        assertTrue(apps.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"));
    }

    /** Host stand-in for a document provider that offers one APK. */
    public static class DocumentHost extends ContentProvider {
        /**
         * Set by the test before the provider is built, so openFile can serve it.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores its arguments and always returns one row holding only a display name.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"Picked Game.apk"});
            return c;
        }
        /**
         * Opens the same file read-only whatever uri is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedLocalApkIsCopiedAndHandedToThePage() throws Exception {
        DocumentHost.file = apk;
        Robolectric.buildContentProvider(DocumentHost.class).create("docs");
        bridge.pickLocalApk();
        // pickLocalApk must have started the system document picker for a result, with the
        // bridge's request code.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(VirtualSpaceBridge.REQ_PICK_LOCAL_APK, pick.requestCode);

        // Feeds the picker's answer back to the activity as if the user had chosen a document from
        // DocumentHost.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/picked")));
        waitFor(() -> has(page, "onLocalApkPicked"), "picked apk");
        // The last script has the form fn("{\"k\":1}");. The regex keeps the quoted argument, and
        // wrapping it in [ ] lets JSONArray parse that JavaScript string, so getString(0) yields
        // {"k":1}.
        JSONObject picked = new JSONObject(new JSONArray("[" + page.get(page.size() - 1)
                .replaceAll("^.*\\((\".*\")\\);$", "$1") + "]").getString(0));
        // The display name Picked Game.apk comes back without its .apk ending.
        assertEquals("Picked Game", picked.getString("gameName"));
        File copy = new File(picked.getString("apkPath"));
        assertTrue(copy.getPath().startsWith(activity.getCacheDir().getPath()));
        assertEquals(apkBytes.length, copy.length());
        // The page receives a copy in the cache, not the provider's source file.
        assertFalse(copy.getPath().equals(apk.getPath()));
    }
}
