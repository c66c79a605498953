/*
 * Checks permissions in a chain of calls: with(context), then permission(...) one or more times to
 * collect names, then request(callback). request splits the names into granted and denied with
 * ContextCompat.checkSelfPermission. When none is denied it calls hasPermission(granted, true);
 * otherwise it asks an Activity context for the denied names under request code 1101 and calls
 * noPermission(denied, false) at once, before the user answers.
 */
package com.weldatra.shared.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldatra.shared.callback.OnPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks a set of permissions: all granted reports hasPermission; otherwise noPermission with the
 * denied ones, and an Activity also asks the user for them.
 */
public final class PermissionsHelper {
    private static final int REQUEST_CODE = 1101;

    public static final String[] SIMPLE_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private PermissionsHelper(Context context) {
        this.context = context;
    }

    public static PermissionsHelper with(Context context) {
        return new PermissionsHelper(context);
    }

    public PermissionsHelper permission(String... names) {
        // Names are appended in order and duplicates are kept, so a name added twice is checked
        // and reported twice.
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public void request(OnPermission callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
            else denied.add(p);
        }
        // With no permissions added at all, denied is empty and hasPermission is called with an
        // empty list.
        if (denied.isEmpty()) {
            callback.hasPermission(granted, true);
            return;
        }
        if (context instanceof Activity) {
            // The user's answer comes later through that Activity's onRequestPermissionsResult
            // under REQUEST_CODE, and request does not wait for it; a non-Activity context only
            // gets the denied report.
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), REQUEST_CODE);
        }
        callback.noPermission(denied, false);
    }
}
