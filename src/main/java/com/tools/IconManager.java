/*
 * Switches the launcher icon by toggling activity-alias components of this package through
 * PackageManager. The constructor fixes six IconInfo entries, each pairing an id, a mipmap
 * resource and a display name with an alias class name. getCurrentIconId reads the component
 * states to find the live alias, and switchIcon enables one alias and disables all the others on a
 * worker thread named icon-switch. Each alias name is resolved against context.getPackageName().
 */
package com.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.game.pawpaw_play.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Switches the launcher icon. Each icon is one activity-alias of MainActivity in the manifest; the
 * first is enabled by default, the others are disabled until chosen.
 */
public final class IconManager {

    public interface SwitchCallback {
        void onSuccess(String message);

        void onError(String error);
    }

    /**
     * One selectable icon: id is the value callers pass to switchIcon and get back from
     * getCurrentIconId, and alias is the component class name, kept package-private.
     */
    public static final class IconInfo {
        public final int id;
        public final int iconResId;
        public final String displayName;
        final String alias;

        IconInfo(int id, int iconResId, String displayName, String alias) {
            this.id = id;
            this.iconResId = iconResId;
            this.displayName = displayName;
            this.alias = alias;
        }
    }

    private static IconManager mInstance;

    private final Context context;
    private final List<IconInfo> icons = new ArrayList<>();

    private IconManager(Context context) {
        this.context = context.getApplicationContext();
        // List order matters, because getCurrentIconId treats the first entry as the manifest
        // default; lookups elsewhere go by id, not by index.
        icons.add(new IconInfo(1, R.mipmap.app_icon, "默认图标", "com.game.pawpaw_play.MainActivityDefault"));
        icons.add(new IconInfo(2, R.mipmap.alias2, "图标二", "com.game.pawpaw_play.MainActivityAlias2"));
        icons.add(new IconInfo(3, R.mipmap.alias3, "图标三", "com.game.pawpaw_play.MainActivityAlias3"));
        icons.add(new IconInfo(4, R.mipmap.alias4, "图标四", "com.game.pawpaw_play.MainActivityAlias4"));
        icons.add(new IconInfo(5, R.mipmap.alias5, "图标五", "com.game.pawpaw_play.MainActivityAlias5"));
        icons.add(new IconInfo(6, R.mipmap.alias6, "图标六", "com.game.pawpaw_play.MainActivityAlias6"));
    }

    public static synchronized IconManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new IconManager(context);
        }
        return mInstance;
    }

    public List<IconInfo> getAllIcons() {
        // A read-only view of the same list, so callers can read the entries but cannot add,
        // remove or reorder them.
        return Collections.unmodifiableList(icons);
    }

    /** The id of the enabled alias; an alias left at its manifest default counts only for the first. */
    public int getCurrentIconId() {
        PackageManager pm = context.getPackageManager();
        for (IconInfo icon : icons) {
            int state = pm.getComponentEnabledSetting(component(icon));
            // ENABLED set at run time counts for any alias, while DEFAULT counts only for the
            // first entry. After a switch to id 3, for example, alias 1 and alias 2 read DISABLED
            // and alias 3 reads ENABLED, so the result is 3.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && icon == icons.get(0))) {
                return icon.id;
            }
        }
        // Reached when no alias qualifies, for example when every alias has been set to DISABLED;
        // the first icon's id is then returned.
        return icons.get(0).id;
    }

    /** Enables the chosen alias and disables the others on a worker thread, then calls back from it. */
    public void switchIcon(int iconId, SwitchCallback callback) {
        IconInfo target = null;
        for (IconInfo icon : icons) {
            if (icon.id == iconId) target = icon;
        }
        // An unknown id calls onError at once on the caller's thread, while every other outcome is
        // reported later from the worker thread.
        if (target == null) {
            callback.onError("未知图标: " + iconId);
            return;
        }
        final IconInfo chosen = target;
        new Thread(() -> {
            try {
                PackageManager pm = context.getPackageManager();
                // The chosen alias is enabled before the others are disabled, so no step leaves
                // every alias disabled; DONT_KILL_APP keeps the running process alive through each
                // change.
                pm.setComponentEnabledSetting(component(chosen),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                for (IconInfo icon : icons) {
                    if (icon != chosen) {
                        pm.setComponentEnabledSetting(component(icon),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // Runs on the icon-switch thread; if any setComponentEnabledSetting call throws,
                // aliases already changed keep their new state and onError is called instead.
                callback.onSuccess("已切换为" + chosen.displayName);
            } catch (Exception e) {
                callback.onError("切换图标失败: " + e.getMessage());
            }
        }, "icon-switch").start();
    }

    private ComponentName component(IconInfo icon) {
        return new ComponentName(context.getPackageName(), icon.alias);
    }
}
