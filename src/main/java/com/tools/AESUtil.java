/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding under
 * WebAppInterface.SECRET_KEY, reading text as UTF-8 and carrying cipher text as Base64. encrypt
 * and decrypt each build a fresh Cipher through cipher(mode), so calls share no cipher state, and
 * every exception becomes a logged warning and a null result.
 */
package com.tools;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the bridge's secret key; cipher text travels as Base64.
 * Both methods return null when the text cannot be handled.
 */
public final class AESUtil {
    private static final String TAG = "AESUtil";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtil() {}

    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 on one line with no trailing newline; decrypt reads with
            // DEFAULT, which also accepts that form.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "encrypt failed: " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null) return null;
        try {
            byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "decrypt failed: " + e.getMessage());
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key is the UTF-8 bytes of SECRET_KEY as they are; AES accepts only 16, 24 or 32 key
        // bytes, so any other length makes init throw and both public methods log and return null.
        cipher.init(mode, new SecretKeySpec(WebAppInterface.SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
