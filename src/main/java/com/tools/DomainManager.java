/*
 * Stores a local domain and an S3 json url in the private preferences file "domain_manager", and
 * resolves a domain by fetching that url on a new thread named domain-s3. getDomain reads the
 * stored url when it is called, makes a GET request with 5 s connect and read timeouts, and passes
 * the json field "domain" to DomainCallback.onSuccess, or a message to onError on a non-200 code,
 * an empty or missing field, or any exception. Both callbacks and the optional StatusCallback run
 * on that worker thread, not on the caller's thread.
 */
package com.tools;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the local domain and the S3 json url in SharedPreferences, and fetches the domain from the
 * S3 json ({"domain": "..."}) off the main thread.
 */
public final class DomainManager {
    private static final String PREFS = "domain_manager";
    private static final String KEY_LOCAL_DOMAIN = "local_domain";
    private static final String KEY_S3_URL = "s3_url";
    private static final int TIMEOUT_MS = 5000;

    public interface StatusCallback {
        void onStatusUpdate(String message);
    }

    public interface DomainCallback {
        void onSuccess(String domain);

        void onError(String error);
    }

    private static DomainManager mInstance;

    private final SharedPreferences prefs;
    private StatusCallback statusCallback;

    private DomainManager(Context context) {
        // The application context is held, and only the context from the first getInstance call is
        // ever used, because the constructor runs once.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The first call needs a context; later calls may pass null. */
    public static synchronized DomainManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DomainManager(context);
        }
        return mInstance;
    }

    public void setStatusCallback(StatusCallback callback) {
        this.statusCallback = callback;
    }

    public void setLocalDomain(String domain) {
        prefs.edit().putString(KEY_LOCAL_DOMAIN, domain).apply();
    }

    public String getLocalDomain() {
        // Returns "" rather than null when no domain has been stored.
        return prefs.getString(KEY_LOCAL_DOMAIN, "");
    }

    public void setDynamicS3Url(String url) {
        prefs.edit().putString(KEY_S3_URL, url).apply();
    }

    public void getDomain(DomainCallback callback) {
        // Read before the thread starts, so a later setDynamicS3Url does not change a fetch
        // already under way; with no url stored this is "", new URL throws MalformedURLException,
        // and the catch turns it into onError.
        final String s3Url = prefs.getString(KEY_S3_URL, "");
        new Thread(() -> {
            status("从S3获取域名..." + s3Url);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(s3Url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request and blocks until the status arrives; any code
                // other than 200 ends here, for example a 500 gives onError("S3 HTTP 500").
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onError("S3 HTTP " + code);
                    return;
                }
                String domain;
                try (InputStream in = connection.getInputStream()) {
                    // A body that is not a JSON object throws JSONException and goes to onError; a
                    // missing "domain" key gives "" and is rejected just below.
                    domain = new JSONObject(readAll(in)).optString("domain", "");
                }
                if (domain.isEmpty()) {
                    callback.onError("S3 数据中没有域名");
                    return;
                }
                status("S3 域名: " + domain);
                callback.onSuccess(domain);
            } catch (Exception e) {
                callback.onError("S3 获取失败: " + e.getMessage());
            } finally {
                // Runs on every path, including the early returns after onError.
                if (connection != null) connection.disconnect();
            }
        }, "domain-s3").start();
    }

    private void status(String message) {
        // With no callback set, status messages are dropped.
        if (statusCallback != null) statusCallback.onStatusUpdate(message);
    }

    private static String readAll(InputStream in) throws Exception {
        // Copies the body in 4 KB chunks and decodes it as UTF-8 only once at the end, so
        // multi-byte characters split across chunks stay intact.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
