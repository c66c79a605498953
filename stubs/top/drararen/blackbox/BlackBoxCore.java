package top.drararen.blackbox;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import top.drararen.blackbox.entity.pm.InstallResult;

/**
 * Stand-in for the virtual-app engine (a whole engine, not rebuilt). It keeps a plain per-user list
 * of installed packages, each computed from the APK (read by the host's PackageManager) or from the
 * phone's installed app, and runs nothing inside a virtual space.
 */
public final class BlackBoxCore {
    private static final BlackBoxCore INSTANCE = new BlackBoxCore();
    private static final VirtualPackageManager PACKAGE_MANAGER = new VirtualPackageManager();

    private BlackBoxCore() {}

    public static BlackBoxCore get() {
        return INSTANCE;
    }

    /** The host app's PackageManager. */
    public static PackageManager getPackageManager() {
        return hostContext().getPackageManager();
    }

    public static VirtualPackageManager getBPackageManager() {
        return PACKAGE_MANAGER;
    }

    /** Clones an app installed on the phone. */
    public InstallResult installPackageAsUser(String packageName, int userId) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
            PACKAGE_MANAGER.add(userId, ai);
            return new InstallResult(true, packageName, "");
        } catch (PackageManager.NameNotFoundException e) {
            return new InstallResult(false, packageName, "未安装: " + packageName);
        }
    }

    public InstallResult installPackageAsUser(File apk, int userId) {
        PackageInfo pi = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pi == null || pi.applicationInfo == null) {
            return new InstallResult(false, null, "无效的 APK: " + apk.getName());
        }
        ApplicationInfo ai = pi.applicationInfo;
        ai.packageName = pi.packageName;
        ai.sourceDir = apk.getAbsolutePath();
        ai.publicSourceDir = apk.getAbsolutePath();
        PACKAGE_MANAGER.add(userId, ai);
        return new InstallResult(true, pi.packageName, "");
    }

    public void uninstallPackageAsUser(String packageName, int userId) {
        PACKAGE_MANAGER.packages(userId).remove(packageName);
    }

    private static Context hostContext() {
        return ActivityThread.currentApplication();
    }

    /** The engine's package list, per user. */
    public static final class VirtualPackageManager {
        private final Map<Integer, Map<String, ApplicationInfo>> users = new ConcurrentHashMap<>();

        private Map<String, ApplicationInfo> packages(int userId) {
            return users.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
        }

        void add(int userId, ApplicationInfo ai) {
            packages(userId).put(ai.packageName, ai);
        }

        /** A launcher intent for an installed package, null for an unknown one. */
        public Intent getLaunchIntentForPackage(String packageName, int userId) {
            if (packageName == null || !packages(userId).containsKey(packageName)) return null;
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        }

        public List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
            return new ArrayList<>(packages(userId).values());
        }

        public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
            return packages(userId).get(packageName);
        }
    }
}
