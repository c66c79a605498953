/*
 * Bridges JavaScript calls from a WebView to downloading, installing, cloning, launching and
 * uninstalling apps inside a virtual space, reporting every outcome back to JS through
 * JsCallbackEmitter. Each gameId has an InstallState in `states` that moves through downloading,
 * downloaded, installing and installed. Downloader and Installer callbacks drive those moves, and
 * progress events are throttled per id. Finished installs are kept in `installedGames` and saved
 * as JSON in the KvStore, so they reload as installed on the next start. get() builds the
 * singleton and, when DebugFlags allows, attaches a BlackboxEngine; without an engine, launch and
 * uninstall act only on local records.
 */
package com.tools.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralratia.bbwrap.BlackboxWrap;
import com.tools.bridge.blackbox.BlackboxEngine;
import com.tools.bridge.blackbox.BlackboxInstaller;
import com.tools.bridge.download.RealDownloader;
import com.tools.bridge.mock.MockDownloader;
import com.tools.bridge.mock.MockInstaller;
import com.tools.bridge.model.InstallState;
import com.tools.bridge.model.InstalledGame;
import com.tools.bridge.model.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单例桥接对象: 接收 WebView JS 侧的调用, 驱动 Downloader / Installer / BlackboxEngine,
 * 并通过 JsCallbackEmitter 把结果回调给 JS。
 */
public final class VirtualSpaceBridge {

    /**
     * Log tag for every message here, including the System.err fallback in warn.
     */
    private static final String TAG = "BridgeMock";
    /**
     * KvStore key for the JSON array of installed games; loadInstalled reads it and
     * persistInstalled writes it, so renaming it loses the saved list.
     */
    private static final String K_INSTALLED = "installed_games_v1";

    /**
     * Request code that requestPickLocalApk passes to startActivityForResult; an activity result
     * carrying it comes from the APK picker.
     */
    public static final int REQ_PICK_LOCAL_APK = 9301;

    /**
     * Volatile so that the double-checked locking in get publishes a fully built instance to other
     * threads.
     */
    private static volatile VirtualSpaceBridge INSTANCE;

    private final JsCallbackEmitter emitter;
    private final Scheduler scheduler;
    private final KvStore prefs;
    private final File cacheDir;

    /**
     * Null unless DebugFlags.USE_REAL_BLACKBOX is set and initialisation succeeded; null selects
     * the local-only branches in launch, uninstall and icon fetching.
     */
    private BlackboxEngine engine;
    private Downloader      downloader;
    private Installer       installer;
    /**
     * Assigned only by get; on an instance built directly through the constructor, attachWebView
     * and onPageReady skip it.
     */
    private WebViewJsRunner runner;
    /**
     * Null on instances built directly through the constructor, so getSystemInstalledApps returns
     * "[]", cloneApp falls back to a generated name, and the launch fallback shows no toast.
     */
    private Context         appContext;
    /**
     * When null, no icons are saved, backfilled, removed or added to getInstalledGames output.
     */
    private IconStore       iconStore;

    /**
     * Keyed by gameId; a missing entry reads as idle. Progress and success callbacks ignore ids
     * with no entry, so removing an entry silences later callbacks for it.
     */
    private final Map<String, InstallState> states = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the loops in backfillMissingIcons and uninstallVirtualGame can iterate
     * while callbacks add or remove entries. A reinstall moves a game to the end of the list.
     */
    private final List<InstalledGame> installedGames = new CopyOnWriteArrayList<>();

    /** 进度事件节流: 每个 gameId 上次发送的时间与百分比 */
    private final Map<String, Long>  lastEmitAt = new ConcurrentHashMap<>();
    /**
     * Paired with lastEmitAt; clearThrottle drops both entries at each terminal result, so the
     * first progress event of the next run is always sent.
     */
    private final Map<String, Float> lastEmitPercent = new ConcurrentHashMap<>();

    /** cloneApp 需要一次性发 cloneAppResult (不只 onVirtualInstallResult) */
    private final Set<String> pendingCloneNotifyIds =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Loads the persisted list first, so saved games are in `states` as installed before any
     * callback can run. It then wires Mock implementations whose callbacks forward to this
     * instance's handlers.
     */
    VirtualSpaceBridge(JsCallbackEmitter emitter, Scheduler scheduler, KvStore prefs,
                       File cacheDir) {
        this.emitter = emitter;
        this.scheduler = scheduler;
        this.prefs = prefs;
        this.cacheDir = cacheDir;
        loadInstalled();

        this.downloader = new MockDownloader(scheduler, cacheDir, new Downloader.Callback() {
            @Override public void onProgress(String id, float p, String sp) { onDownloadProgress(id, p, sp); }
            @Override public void onSuccess(String id, String path)         { onDownloadSuccess(id, path); }
            @Override public void onFailure(String id, String err)          { onDownloadFailure(id, err); }
        });

        this.installer = new MockInstaller(scheduler, new Installer.Callback() {
            @Override public void onProgress(String id, float p)           { onInstallProgress(id, p); }
            @Override public void onSuccess(String id, String bundleId)    { onInstallSuccess(id, bundleId); }
            @Override public void onFailure(String id, String err)         { onInstallFailure(id, err); }
        });
    }

    /**
     * Lazily creates the singleton under a class lock. Only the first caller's Context is used,
     * and only its application context is kept, so later calls ignore their argument.
     */
    public static VirtualSpaceBridge get(Context ctx) {
        if (INSTANCE == null) {
            synchronized (VirtualSpaceBridge.class) {
                if (INSTANCE == null) {
                    WebViewJsRunner r = new WebViewJsRunner();
                    MainThreadScheduler sch = new MainThreadScheduler();
                    // One cache directory shared by the downloader, the installer and the copy
                    // made in handlePickedLocalApk.
                    File cacheDir = ctx.getApplicationContext().getCacheDir();
                    VirtualSpaceBridge b = new VirtualSpaceBridge(
                        new JsCallbackEmitter(r), sch,
                        new PrefsKvStore(ctx), cacheDir);
                    // The runner is stored after construction; the emitter already holds the same
                    // runner, so attachWebView reaches the object the emitter writes through.
                    b.runner = r;
                    b.appContext = ctx.getApplicationContext();
                    b.iconStore = new IconStore(ctx);
                    // Replaces the MockDownloader made by the constructor, so instances obtained
                    // from get download through RealDownloader.
                    b.downloader = new RealDownloader(sch, cacheDir, new Downloader.Callback() {
                        @Override public void onProgress(String gid, float p, String sp) { b.onDownloadProgress(gid, p, sp); }
                        @Override public void onSuccess(String gid, String path)         { b.onDownloadSuccess(gid, path); }
                        @Override public void onFailure(String gid, String err)          { b.onDownloadFailure(gid, err); }
                    });
                    // With the flag off, engine stays null and the installer remains the
                    // constructor's MockInstaller.
                    if (DebugFlags.USE_REAL_BLACKBOX) {
                        try {
                            BlackboxWrap wrap = new BlackboxWrap(
                                ctx.getApplicationContext(), "");
                            b.engine = new BlackboxEngine(wrap, sch);
                            b.installer = new BlackboxInstaller(wrap, sch, cacheDir, new Installer.Callback() {
                                @Override public void onProgress(String id, float p)         { b.onInstallProgress(id, p); }
                                @Override public void onSuccess(String id, String bundleId)  { b.onInstallSuccess(id, bundleId); }
                                @Override public void onFailure(String id, String err)       { b.onInstallFailure(id, err); }
                            });
                            Log.i(TAG, "BlackBox 虚拟引擎已启用");
                            // warmup runs after engine and installer are assigned. Catching
                            // Throwable means Errors such as NoClassDefFoundError from the wrapped
                            // library also end with engine set to null instead of failing get.
                            b.engine.warmup();
                        } catch (Throwable t) {
                            Log.e(TAG, "BlackBox 引擎初始化失败,回退到 Mock: " + t.getMessage(), t);
                            b.engine = null;
                        }
                    }
                    // INSTANCE is published before the backfill, so any callback that calls get
                    // during backfill receives this same object.
                    INSTANCE = b;
                    b.backfillMissingIcons();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 启动时批量补图标:
     * 扫所有 installedGames, 若本地已无 icon 文件且有 bundleId, 异步调 engine.getIcon 写本地。
     * 成功后 emit installedGamesChanged 让 UI 刷新。
     */
    private void backfillMissingIcons() {
        // Needs both an icon store and an engine, so nothing is backfilled when no engine is
        // available.
        if (iconStore == null || engine == null) return;
        for (final InstalledGame g : installedGames) {
            // Games that already have an icon file or have no bundleId are skipped. Each remaining
            // game starts its own async getIcon, and each success emits a separate
            // installedGamesChanged, so three fetched icons produce three refresh events.
            if (iconStore.has(g.gameId)) continue;
            final String bId = orEmpty(g.bundleId);
            if (bId.isEmpty()) continue;
            engine.getIcon(bId, iconStore.fileFor(g.gameId),
                new BlackboxEngine.SimpleCallback() {
                    @Override public void onResult(boolean ok, String err) {
                        if (ok) {
                            Log.i(TAG, "backfill icon ok: " + g.gameId + "/" + bId);
                            emitter.emitInstalledGamesChanged();
                        } else {
                            Log.w(TAG, "backfill icon fail: " + g.gameId + "/" + bId + " err=" + err);
                        }
                    }
                });
        }
    }

    public void attachWebView(WebView wv) {
        if (runner != null) runner.attach(wv);
    }

    /**
     * The runner is marked ready before emitter.flush, so the flush runs against a page already
     * marked ready.
     */
    public void onPageReady() {
        if (runner != null) runner.markPageReady();
        emitter.flush();
    }

    /**
     * Returns JSON built from the game's state, and {"status":"idle"} for a null or unknown id.
     * The status string is the Status enum constant's name. Percent is included only while
     * downloading or installing, speed only while downloading, and apkPath only when downloaded.
     * For example, a download at 42.5 with speed "1.2MB/s" yields
     * {"status":"downloading","percent":42.5,"speed":"1.2MB/s"}.
     */
    public String getVirtualInstallStatus(String gameId) {
        InstallState s = gameId == null ? null : states.get(gameId);
        try {
            JSONObject o = new JSONObject();
            if (s == null) { o.put("status", "idle"); return o.toString(); }
            o.put("status", s.status.name());
            if (s.status == Status.downloading) {
                o.put("percent", s.percent);
                if (s.speed != null) o.put("speed", s.speed);
            } else if (s.status == Status.installing) {
                o.put("percent", s.percent);
            } else if (s.status == Status.downloaded && s.apkPath != null) {
                o.put("apkPath", s.apkPath);
            }
            return o.toString();
        } catch (Exception e) { return "{\"status\":\"idle\"}"; }
    }

    /**
     * Serializes installedGames and, for each game with a stored icon file, replaces its icon
     * field with a data URL read from iconStore at call time. Stored records keep an empty icon,
     * as set by onInstallSuccess. Any exception returns "[]".
     */
    public String getInstalledGames() {
        try {
            JSONArray arr = InstalledGame.listToJsonArray(installedGames);
            if (iconStore != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject g = arr.getJSONObject(i);
                    String gid = g.optString("gameId", "");
                    if (!gid.isEmpty() && iconStore.has(gid)) {
                        String dataUrl = iconStore.toDataUrl(gid);
                        // An empty data URL keeps the serialized icon value instead of overwriting
                        // it.
                        if (!dataUrl.isEmpty()) g.put("icon", dataUrl);
                    }
                }
            }
            return arr.toString();
        } catch (Exception e) { return "[]"; }
    }

    /**
     * Lists user-visible apps on the device for cloning. Pure system apps are dropped, but updated
     * system apps are kept; apps with no launcher intent are dropped, and so is this app itself.
     * Each kept app's gameId is its package name, which cloneApp also uses as the id. The counters
     * feed only the summary log line.
     */
    public String getSystemInstalledApps() {
        if (appContext == null) return "[]";
        try {
            PackageManager pm = appContext.getPackageManager();
            List<ApplicationInfo> all = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            int totalRaw = all.size();
            int skippedSystem = 0;
            int skippedNoLauncher = 0;
            int skippedSelf = 0;
            int kept = 0;
            JSONArray arr = new JSONArray();
            for (ApplicationInfo ai : all) {
                // Entries with a null package name are skipped without being counted in any skip
                // counter.
                if (ai.packageName == null) continue;
                // 过滤系统 app (更新过的系统 app 保留)
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    skippedSystem++; continue;
                }
                // 必须有 launcher 入口
                if (pm.getLaunchIntentForPackage(ai.packageName) == null) {
                    skippedNoLauncher++; continue;
                }
                // 自身应用不入列表
                if (ai.packageName.equals(appContext.getPackageName())) {
                    skippedSelf++; continue;
                }
                kept++;
                JSONObject o = new JSONObject();
                o.put("gameId", ai.packageName);
                o.put("packageName", ai.packageName);
                CharSequence label = pm.getApplicationLabel(ai);
                o.put("name", label == null ? ai.packageName : label.toString());
                String iconDataUrl = "";
                // A failed icon conversion leaves an empty icon instead of dropping the app from
                // the list.
                try {
                    iconDataUrl = IconStore.drawableToDataUrl(pm.getApplicationIcon(ai));
                } catch (Throwable ignored) {}
                o.put("icon", iconDataUrl);
                arr.put(o);
            }
            Log.i(TAG, "getSystemInstalledApps: total=" + totalRaw +
                " kept=" + kept + " skipSystem=" + skippedSystem +
                " skipNoLauncher=" + skippedNoLauncher + " skipSelf=" + skippedSelf);
            return arr.toString();
        } catch (Exception e) {
            Log.w(TAG, "getSystemInstalledApps failed: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Ignores blank ids, ids with a download already running, and ids already installed. Otherwise
     * it reuses an existing entry (for example one that is downloaded or idle) or creates one, and
     * resets progress fields. The entry is marked downloading before downloader.start, so the
     * first callback finds it.
     */
    public void downloadApk(String apkUrl, String gameId, String gameName) {
        if (isBlank(gameId)) { warn("downloadApk: empty gameId"); return; }
        if (downloader.isRunning(gameId)) { warn("downloadApk: already running " + gameId); return; }
        InstallState existing = states.get(gameId);
        if (existing != null && existing.status == Status.installed) {
            warn("downloadApk: already installed " + gameId); return;
        }
        InstallState s = existing;
        if (s == null) { s = new InstallState(gameId); states.put(gameId, s); }
        s.gameName = orEmpty(gameName);
        s.status = Status.downloading; s.percent = 0; s.speed = null; s.apkPath = null;
        s.updatedAt = System.currentTimeMillis();
        downloader.start(gameId, apkUrl);
    }

    /**
     * State always takes the newest percent and speed, so getVirtualInstallStatus stays current
     * even when shouldEmit suppresses the JS event.
     */
    void onDownloadProgress(String gameId, float percent, String speed) {
        InstallState s = states.get(gameId);
        if (s == null) return;
        s.percent = percent; s.speed = speed;
        if (shouldEmit(gameId, percent))
            emitter.emitApkDownloadProgress(gameId, percent, speed);
    }

    /**
     * apkPath is kept on the downloaded state so a later installApk failure can fall back to
     * downloaded.
     */
    void onDownloadSuccess(String gameId, String apkPath) {
        InstallState s = states.get(gameId);
        if (s == null) return;
        s.status = Status.downloaded; s.percent = 100; s.speed = null; s.apkPath = apkPath;
        clearThrottle(gameId);
        emitter.emitApkDownloadResult(gameId, true, apkPath, null);
    }

    /**
     * Removes the whole entry, so status queries return idle and late progress callbacks for this
     * id are ignored.
     */
    void onDownloadFailure(String gameId, String errorMessage) {
        states.remove(gameId);
        clearThrottle(gameId);
        emitter.emitApkDownloadResult(gameId, false, null, errorMessage);
    }

    /**
     * Requires both an id and a path, and skips ids whose install is already running. The
     * installed status is not checked, so an installed game can be installed again. apkPath is
     * stored so onInstallFailure can revert to downloaded.
     */
    public void installApk(String apkPath, String gameId, String gameName) {
        if (isBlank(gameId) || isBlank(apkPath)) { warn("installApk: empty params"); return; }
        if (installer.isRunning(gameId)) { warn("installApk: already running " + gameId); return; }
        InstallState s = states.get(gameId);
        if (s == null) { s = new InstallState(gameId); states.put(gameId, s); }
        s.gameName = orEmpty(gameName);
        s.apkPath = apkPath; s.status = Status.installing; s.percent = 0;
        s.updatedAt = System.currentTimeMillis();
        installer.startInstallFile(gameId, apkPath);
    }

    /**
     * Shares the throttle maps with download progress under the same gameId; onDownloadSuccess
     * clears them, so the first install progress event is always sent.
     */
    void onInstallProgress(String gameId, float percent) {
        InstallState s = states.get(gameId);
        if (s == null) return;
        s.percent = percent;
        if (shouldEmit(gameId, percent)) emitter.emitVirtualInstallProgress(gameId, percent);
    }

    /**
     * Marks the game installed and keeps a bundleId only when the installer returns a non-empty
     * one; otherwise the earlier value stays. It then saves an icon, replaces the game's list
     * record, persists the list, and emits the install result, a list refresh and, for cloneApp
     * requests, a clone result, in that order.
     */
    void onInstallSuccess(String gameId, String bundleId) {
            InstallState s = states.get(gameId);
            if (s == null) return;
            // Captured before apkPath is cleared, because the icon extraction below still needs
            // the APK file.
            final String apkPathBefore = s.apkPath;
            s.status = Status.installed; s.apkPath = null;
            if (bundleId != null && !bundleId.isEmpty()) {
                // 安装器回传的真实包名, launch / getIcon / uninstall 都靠它
                s.bundleId = bundleId;
            }
            clearThrottle(gameId);

            // 优先从 APK 抽取图标存本地; 失败再用 engine.getIcon 兜底.
            if (iconStore != null && !iconStore.has(gameId)) {
                if (apkPathBefore != null && iconStore.saveFromApk(apkPathBefore, gameId)) {
                    // 图标已写入 iconStore, 下方统一 emit
                } else if (engine != null && !orEmpty(s.bundleId).isEmpty()) {
                    final String bundle = s.bundleId;
                    engine.getIcon(bundle, iconStore.fileFor(gameId),
                        new BlackboxEngine.SimpleCallback() {
                            @Override public void onResult(boolean ok, String err) {
                                if (ok) emitter.emitInstalledGamesChanged();
                                else warn("getIcon failed " + gameId + "/" + bundle + " err=" + err);
                            }
                        });
                }
            }
            // s.iconUrl 不持图标数据 — getInstalledGames 时按需从 iconStore 读.
            s.iconUrl = "";
            // remove existing then add (update)
            for (int i = installedGames.size()-1; i >= 0; i--) {
                if (installedGames.get(i).gameId.equals(gameId)) installedGames.remove(i);
            }
            installedGames.add(new InstalledGame(gameId, orEmpty(s.gameName), "",
                System.currentTimeMillis(), orEmpty(s.bundleId)));
            // The list is persisted before the events are emitted, so a reload triggered by them
            // sees the new record.
            persistInstalled();
            emitter.emitVirtualInstallResult(gameId, true, null);
            // 安装成功主动同步 JS 侧已安装列表
            emitter.emitInstalledGamesChanged();
            // cloneApp 旧协议补发
            if (pendingCloneNotifyIds.remove(gameId))
                emitter.emitCloneAppResult(gameId, true, null);
    }

    /**
     * Reverts the state to downloaded when apkPath is set and to idle otherwise, so an installApk
     * retry can reuse the downloaded file. The entry is kept, and cloneApp callers also receive
     * cloneAppResult.
     */
    void onInstallFailure(String gameId, String error) {
        InstallState s = states.get(gameId);
        if (s != null) s.status = (s.apkPath != null) ? Status.downloaded : Status.idle;
        clearThrottle(gameId);
        emitter.emitVirtualInstallResult(gameId, false, error);
        if (pendingCloneNotifyIds.remove(gameId))
            emitter.emitCloneAppResult(gameId, false, error);
    }

    /**
     * The bundleId comes from the list record first, then from `states`. An id found in neither
     * place gets a failure result. With an engine and a bundleId, local records are removed only
     * after the engine reports success; otherwise only local records are removed, and success is
     * reported at once.
     */
    public void uninstallVirtualGame(String gameId) {
        if (isBlank(gameId)) return;
        // bundleId 先从 installedGames 取, 没有再从 states 取
        boolean inList = false; String bundleId = "";
        for (InstalledGame g : installedGames) {
            if (g.gameId.equals(gameId)) { inList = true; bundleId = orEmpty(g.bundleId); break; }
        }
        if (bundleId.isEmpty()) {
            InstallState s = states.get(gameId);
            if (s != null) bundleId = orEmpty(s.bundleId);
        }
        if (!inList && !states.containsKey(gameId)) {
            emitter.emitVirtualUninstallResult(gameId, false, "未安装");
            return;
        }
        if (engine != null && !bundleId.isEmpty()) {
            final String targetBundleId = bundleId;
            engine.uninstall(bundleId, new BlackboxEngine.SimpleCallback() {
                @Override public void onResult(boolean ok, String err) {
                    if (ok) {
                        // Local cleanup happens only on engine success; on failure the list, state
                        // and icon stay, so the game still shows as installed.
                        applyUninstallLocal(gameId);
                        emitter.emitVirtualUninstallResult(gameId, true, null);
                    } else {
                        warn("uninstall failed: " + gameId + "/" + targetBundleId + " err=" + err);
                        emitter.emitVirtualUninstallResult(gameId, false, orEmpty(err));
                    }
                }
            });
            return;
        }
        applyUninstallLocal(gameId);
        emitter.emitVirtualUninstallResult(gameId, true, null);
    }

    /**
     * Removes every list record for the id, its state and its icon file. It persists only if a
     * record was actually removed, but always emits a list refresh.
     */
    private void applyUninstallLocal(String gameId) {
        boolean removed = false;
        for (int i = installedGames.size()-1; i >= 0; i--) {
            if (installedGames.get(i).gameId.equals(gameId)) { installedGames.remove(i); removed = true; }
        }
        states.remove(gameId);
        if (removed) persistInstalled();
        if (iconStore != null) iconStore.remove(gameId);
        emitter.emitInstalledGamesChanged();
    }

    /**
     * Requires an installed state. Games loaded from the KvStore are given that state at startup,
     * so they can be launched after a restart without reinstalling.
     */
    public void launchVirtualGame(String gameId) {
        Log.i(TAG, "launchVirtualGame entry gameId=" + gameId);
        if (isBlank(gameId)) return;
        InstallState s = states.get(gameId);
        if (s == null || s.status != Status.installed) {
            Log.w(TAG, "launchVirtualGame skipped: state=" + (s == null ? "null" : s.status));
            emitter.emitVirtualLaunchResult(gameId, false, "游戏未安装或已被卸载");
            return;
        }
        // With an engine, launching goes through the bundleId, so a game installed without one
        // fails immediately instead of calling the engine.
        if (engine != null) {
            String bundleId = orEmpty(s.bundleId);
            if (bundleId.isEmpty()) {
                // 缺真实包名时直接失败, 提示用户重装
                emitter.emitVirtualLaunchResult(gameId, false, "缺少真实包名,无法启动 (请重装)");
                return;
            }
            // bundleId 存在, 真 BlackBox 路径; 直接调 engine.launch
            engine.launch(bundleId, new BlackboxEngine.SimpleCallback() {
                @Override public void onResult(boolean ok, String err) {
                    emitter.emitVirtualLaunchResult(gameId, ok,
                        ok ? null : err);
                }
            });
        } else {
            // [Mock fallback] engine 未启用或初始化失败
            emitter.emitVirtualLaunchResult(gameId, true, null);
            if (appContext != null) {
                final String title = (s.gameName != null && !s.gameName.isEmpty()) ? s.gameName : gameId;
                Toast.makeText(appContext, "[Mock] 启动 " + title,
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Installs an app that is already on the device into the virtual space, using the package name
     * as both gameId and package. The target's installed status is not checked. The id is added to
     * pendingCloneNotifyIds before the installer starts, so the result reaches JS through both the
     * install-result and the clone-result events.
     */
    public void cloneApp(String packageName) {
        if (isBlank(packageName)) return;
        if (DebugFlags.forceCloneFail) {
            emitter.emitCloneAppResult(packageName, false, "目标应用未安装");
            return;
        }
        // 去重: 正在安装中的不再重入
        if (installer.isRunning(packageName)) { warn("cloneApp: already running " + packageName); return; }
        // 取系统应用标题, 取不到则降级为伪名字
        String resolvedName = "";
        if (appContext != null) {
            try {
                PackageManager pm = appContext.getPackageManager();
                CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
                if (label != null) resolvedName = label.toString();
            } catch (Exception e) {
                warn("cloneApp: getApplicationLabel failed for " + packageName + " err=" + e.getMessage());
            }
        }
        // For example, when the label lookup fails for "com.example.app", the name becomes
        // "克隆应用_com.example.app".
        if (resolvedName.isEmpty()) resolvedName = "克隆应用_" + packageName;
        // 克隆 install 提前注册 state
        InstallState s = states.get(packageName);
        if (s == null) { s = new InstallState(packageName); states.put(packageName, s); }
        s.gameName = resolvedName;
        s.iconUrl = "";
        s.status = Status.installing; s.percent = 0;
        pendingCloneNotifyIds.add(packageName);
        installer.startInstallPackage(packageName, packageName);
    }

    public void requestPickLocalApk(Activity activity) {
        if (activity == null) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/vnd.android.package-archive");
        // The extra MIME types let the picker also offer files typed as generic binary, not only
        // APK-typed ones.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/vnd.android.package-archive", "application/octet-stream"
        });
        // A failure to start the picker is only logged; no event goes to JS.
        try { activity.startActivityForResult(i, REQ_PICK_LOCAL_APK); }
        catch (Exception e) { warn("requestPickLocalApk: " + e.getMessage()); }
    }

    public void handlePickedLocalApk(final Context ctx, final Uri uri) {
        if (uri == null) return;
        // 选中的 URI 保留持久读权限; content:// 需复制到 cacheDir 后再传文件路径
        try { ctx.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        String name = queryDisplayName(ctx, uri);
        if (name == null) name = "本地应用";
        else if (name.toLowerCase(Locale.US).endsWith(".apk"))
            name = name.substring(0, name.length() - 4);
        final String gameName = name;
        final String gameId = "local_" + System.currentTimeMillis();

        // 如果是 file:// 可直接传路径; content:// 需复制到 cache, 异步 IO 避免拖慢 picker 回调
        String scheme = uri.getScheme();
        scheme = scheme == null ? "" : scheme.toLowerCase(Locale.US);
        if ("file".equals(scheme) && uri.getPath() != null) {
            emitter.emitLocalApkPicked(uri.getPath(), gameId, gameName);
            return;
        }
        // content:// → 异步复制到 cacheDir/papaya_real/{gid}.apk
        // The copy runs off the caller's thread. Every failure path reports an empty path to JS
        // with the same gameId.
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Copies go into a "papaya_real" subfolder of the shared cache directory, with
                // each file named after its gameId, so each pick gets its own file.
                File cacheDir = new File(VirtualSpaceBridge.this.cacheDir, "papaya_real");
                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        warn("handlePickedLocalApk: 无法创建缓存目录");
                        emitter.emitLocalApkPicked("", gameId, gameName);
                        return;
                    }
                }
                File dst = new File(cacheDir, gameId + ".apk");
                InputStream is = ctx.getContentResolver().openInputStream(uri);
                if (is == null) { warn("handlePickedLocalApk: openInputStream null uri=" + uri);
                    emitter.emitLocalApkPicked("", gameId, gameName); return; }
                OutputStream os;
                // If the output file cannot be opened, the input is closed before the exception is
                // rethrown to the outer catch, which reports an empty path.
                try { os = new FileOutputStream(dst); }
                catch (Exception e) { try { is.close(); } catch (Exception ignored) {} throw e; }
                try {
                    // Copies in 64 KB chunks until read returns -1 at end of stream; both streams
                    // are closed in finally even if a write throws.
                    byte[] buf = new byte[65536]; int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    os.flush();
                } finally {
                    try { is.close(); } catch (Exception ignored) {}
                    try { os.close(); } catch (Exception ignored) {}
                }
                Log.i(TAG, "handlePickedLocalApk: copied " + uri + " -> " + dst.getAbsolutePath() + " (" + dst.length() + "B)");
                emitter.emitLocalApkPicked(dst.getAbsolutePath(), gameId, gameName);
            } catch (Throwable t) {
                Log.e(TAG, "handlePickedLocalApk failed: " + t.getMessage(), t);
                emitter.emitLocalApkPicked("", gameId, gameName);
            }
        }}, "pick-apk-copy").start();
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or null when the query fails or returns no rows;
     * the cursor is always closed.
     */
    private static String queryDisplayName(Context ctx, Uri uri) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null);
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {} finally { if (c != null) c.close(); }
        return null;
    }

    // ── Helpers ──────────────────────────────────────────────
    /** 进度节流: 距上次发送 >= 200ms 或进度变化 >= 1, 或已到 100 时才发送 */
    private boolean shouldEmit(String gameId, float percent) {
        long now = System.currentTimeMillis();
        Long last = lastEmitAt.get(gameId);
        Float lastP = lastEmitPercent.get(gameId);
        boolean tOk = last == null || now - last >= 200;
        boolean dpOk = lastP == null || Math.abs(percent - lastP) >= 1f;
        boolean hit = percent >= 100f || tOk || dpOk;
        if (hit) {
            lastEmitAt.put(gameId, now);
            lastEmitPercent.put(gameId, percent);
        }
        return hit;
    }
    private void clearThrottle(String gameId) {
        lastEmitAt.remove(gameId);
        lastEmitPercent.remove(gameId);
    }

    /**
     * Runs once from the constructor. Every saved game becomes an installed state carrying its
     * name, icon and bundleId. If parsing throws before addAll, nothing is added and the app
     * starts with an empty list.
     */
    private void loadInstalled() {
        String raw = prefs.getString(K_INSTALLED, null);
        if (raw == null) return;
        try {
            List<InstalledGame> list = InstalledGame.listFromJsonArray(new JSONArray(raw));
            installedGames.addAll(list);
            for (InstalledGame g : list) {
                InstallState s = new InstallState(g.gameId);
                s.gameName = g.name; s.iconUrl = g.icon;
                s.bundleId = g.bundleId; s.status = Status.installed;
                states.put(g.gameId, s);
            }
        } catch (Exception e) { /* corrupted, ignore */ }
    }
    /**
     * Rewrites the whole list under K_INSTALLED; serialization or storage errors are dropped,
     * leaving the previous saved value.
     */
    private void persistInstalled() {
        try {
            prefs.putString(K_INSTALLED, InstalledGame.listToJsonArray(installedGames).toString());
        } catch (Exception ignored) {}
    }

    /**
     * Only null and "" count as blank; a whitespace-only string passes.
     */
    private static boolean isBlank(String s) { return s == null || s.isEmpty(); }
    private static String orEmpty(String s) { return s == null ? "" : s; }
    /**
     * Falls back to System.err if Log.w throws, as it can when run outside an Android runtime.
     */
    private static void warn(String msg) {
        try { Log.w(TAG, msg); } catch (Throwable t) { System.err.println("[" + TAG + "] " + msg); }
    }
}
