package com.weldatra.shared.util;

import android.util.Log;

/**
 * Debug log of the shared-data module; silent unless isDebug is set.
 */
public final class SDLog {
    public static boolean isDebug = false;

    private SDLog() {}

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }
}
