package top.drararen.blackbox.utils;

import android.util.Log;

/**
 * Log helper of the engine side.
 */
public final class Slog {
    private Slog() {}

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
