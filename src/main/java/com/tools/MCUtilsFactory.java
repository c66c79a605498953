/*
 * Returns a device number: the ANDROID_ID from Settings.Secure when it is non-empty, or else a
 * random UUID created once and saved under "device_no" in the "device_info" preferences, so later
 * calls return the same value. getInstance keeps one instance that holds the application context.
 */
package com.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives the device number: the ANDROID_ID, or else a random id kept in the app's preferences.
 */
public final class MCUtilsFactory {
    private static MCUtilsFactory mInstance;

    private final Context context;

    private MCUtilsFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MCUtilsFactory getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MCUtilsFactory(context);
        }
        return mInstance;
    }

    public String getDeviceNo() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through to the stored id, so the number returned
        // changes if ANDROID_ID later becomes available.
        if (androidId != null && !androidId.isEmpty()) return androidId;
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String deviceNo = sp.getString("device_no", null);
        if (deviceNo == null) {
            deviceNo = UUID.randomUUID().toString();
            // apply writes to disk in the background, but it updates the in-memory preferences at
            // once, so a second call in the same process reads back the same UUID.
            sp.edit().putString("device_no", deviceNo).apply();
        }
        return deviceNo;
    }
}
