/*
 * String key-value storage, with a default returned for missing keys.
 */
package com.tools.bridge;

public interface KvStore {
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
