/*
 * Base64 helpers for subclasses, with no line wrapping and the platform default charset; null or
 * empty input gives an empty string in both directions.
 */
package com.weldatra.shared;

import android.util.Base64;

public abstract class ContentProviderBase {

    protected String encodeBase64(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
    }

    protected String decodeBase64(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            return new String(bytes);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}
