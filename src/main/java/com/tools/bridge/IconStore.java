/*
 * Saves each game's icon as game_icons/<gameId>.png under the app's files dir and serves it back
 * to a page as a data:image/png;base64 url. saveFromApk reads the application icon out of an APK
 * file that is not installed, draws it through toBitmap and writes it as PNG. has, toDataUrl and
 * remove all find the file through fileFor, so the path rule lives in one place.
 */
package com.tools.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Game icons kept as PNG files, one per gameId, under the app's files dir.
 */
public final class IconStore {
    private static final String TAG = "IconStore";
    private static final String DATA_URL_PREFIX = "data:image/png;base64,";
    /** Size used for drawables without an intrinsic size. */
    private static final int DEFAULT_SIZE = 96;

    private final File dir;
    private final PackageManager pm;

    public IconStore(Context context) {
        this.dir = new File(context.getApplicationContext().getFilesDir(), "game_icons");
        this.pm = context.getPackageManager();
    }

    public boolean has(String gameId) {
        File f = fileFor(gameId);
        // An empty file counts as missing; the output file is created before compress runs, so a
        // failed save can leave a zero-length file behind.
        return f.exists() && f.length() > 0;
    }

    public File fileFor(String gameId) {
        // gameId is used as the file name exactly as given, so an id such as "g1" maps to
        // game_icons/g1.png.
        return new File(dir, gameId + ".png");
    }

    /** The icon as a data url, or "" when it cannot be read. */
    public String toDataUrl(String gameId) {
        try {
            byte[] png = Files.readAllBytes(fileFor(gameId).toPath());
            // NO_WRAP keeps the Base64 on one line, which a data url needs.
            return DATA_URL_PREFIX + Base64.encodeToString(png, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, a missing file included, gives "", so callers test for an empty string
            // instead of catching an exception.
            return "";
        }
    }

    /** Writes the APK's application icon as the game's icon; false when the APK gives none. */
    public boolean saveFromApk(String apkPath, String gameId) {
        try {
            // Flags 0 ask for no extra package details; null here means the file could not be
            // parsed as an APK.
            PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
            if (pi == null || pi.applicationInfo == null) return false;
            ApplicationInfo ai = pi.applicationInfo;
            // An archive's ApplicationInfo carries no source paths, and loadIcon needs them to
            // open the APK's own resources.
            ai.sourceDir = apkPath;
            ai.publicSourceDir = apkPath;
            Drawable icon = ai.loadIcon(pm);
            if (icon == null) return false;
            // mkdirs is tried only when the folder is missing; if the folder cannot be created,
            // the save reports false.
            if (!dir.exists() && !dir.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(fileFor(gameId))) {
                // The quality of 100 has no effect for PNG, which is lossless; the stream is
                // closed even when compress returns false, and that false is the result.
                return toBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Log.w(TAG, "saveFromApk failed: " + e.getMessage());
            return false;
        }
    }

    public void remove(String gameId) {
        //noinspection ResultOfMethodCallIgnored
        fileFor(gameId).delete();
    }

    public static String drawableToDataUrl(Drawable drawable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same PNG encoding as saveFromApk, but kept in memory and returned directly as a data
        // url without touching any file.
        toBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        return DATA_URL_PREFIX + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        // Drawables without a size, such as a ColorDrawable, report -1, so 96 px is used; a
        // 144x144 icon gives a 144x144 bitmap, and a ColorDrawable gives a 96x96 one.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only inside its bounds, so without setBounds the bitmap would stay
        // blank; here the bounds cover the whole bitmap.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
