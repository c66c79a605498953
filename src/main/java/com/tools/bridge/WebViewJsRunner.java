/*
 * JsRunner for a WebView held weakly, so the runner never keeps it alive. It is ready only after
 * attach and then markPageReady, and only while the view survives; runJs always evaluates on the
 * main thread.
 */
package com.tools.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public final class WebViewJsRunner implements JsRunner {
    private WeakReference<WebView> ref = new WeakReference<>(null);
    private volatile boolean pageReady = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    public void attach(WebView webView) {
        this.ref = new WeakReference<>(webView);
        // Attaching resets readiness, so markPageReady must follow for the new page.
        this.pageReady = false;
    }

    public void markPageReady() {
        this.pageReady = true;
    }

    @Override
    public boolean isReady() {
        return pageReady && ref.get() != null;
    }

    @Override
    public void runJs(String script) {
        WebView webView = ref.get();
        if (webView == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // The reference is read again here, since attach may swap the view or it may
                    // be collected before this runs.
                    WebView target = ref.get();
                    if (target != null) {
                        target.evaluateJavascript(script, null);
                    }
                }
            });
        }
    }
}
