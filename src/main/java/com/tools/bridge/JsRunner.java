/*
 * Runs a JavaScript string on a page and reports whether it can.
 */
package com.tools.bridge;

public interface JsRunner {
    void runJs(String script);

    boolean isReady();
}
