/*
 * KvStore backed by one private SharedPreferences file, read and written by string key.
 */
package com.tools.bridge;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsKvStore implements KvStore {
    private final SharedPreferences sp;

    public PrefsKvStore(Context context) {
        // Takes the application context so the store does not keep an activity or other
        // short-lived context alive.
        this.sp = context.getApplicationContext().getSharedPreferences("papaya_bridge_mock", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        // commit() 同步落盘
        sp.edit().putString(key, value).commit();
    }
}
