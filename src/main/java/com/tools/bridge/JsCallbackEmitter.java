/*
 * Turns native events into JavaScript calls on the page. Each emit method builds a JSON payload,
 * and dispatch wraps it in a script that calls window.<name> only if that function exists, passing
 * the JSON as one quoted string argument. send runs the script at once when the runner is ready;
 * otherwise it queues it, keeping at most the newest 64. flush replays the queue in order once the
 * runner reports ready. Queued scripts only run when flush is called, and a send made while ready
 * runs ahead of anything still queued, so flush should be called as soon as the page becomes
 * ready.
 */
package com.tools.bridge;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsCallbackEmitter {
    private final JsRunner runner;
    private static final int MAX_QUEUE = 64;
    /**
     * Pending scripts, oldest first; guarded by this emitter's monitor through the synchronized
     * send and flush.
     */
    private final Deque<String> queue = new ArrayDeque<>();

    public JsCallbackEmitter(JsRunner runner) {
        this.runner = runner;
    }

    /**
     * Does nothing while the runner is not ready, so it can be called early and again later;
     * scripts go out in the order they were queued.
     */
    public synchronized void flush() {
        if (!runner.isReady()) return;
        while (!queue.isEmpty()) {
            runner.runJs(queue.poll());
        }
    }

    public void emitApkDownloadProgress(String gameId, float percent, String speed) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("gameId", nullToEmpty(gameId));
            // A NaN or infinite percent makes JSONObject.put throw, and the catch below then drops
            // the whole event silently.
            payload.put("percent", percent);
            // When speed is null it is left out rather than sent as an empty string.
            if (speed != null) payload.put("speed", speed);
            dispatch("onApkDownloadProgress", payload);
        } catch (JSONException ignored) {
        }
    }

    public void emitApkDownloadResult(String gameId, boolean success, String apkPath, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", success);
            payload.put("gameId", nullToEmpty(gameId));
            // Exactly one of apkPath or error is present, chosen by success.
            if (success) {
                payload.put("apkPath", nullToEmpty(apkPath));
            } else {
                payload.put("error", nullToEmpty(error));
            }
            dispatch("onApkDownloadResult", payload);
        } catch (JSONException ignored) {
        }
    }

    public void emitVirtualInstallProgress(String gameId, float percent) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("gameId", nullToEmpty(gameId));
            payload.put("percent", percent);
            dispatch("onVirtualInstallProgress", payload);
        } catch (JSONException ignored) {
        }
    }

    public void emitVirtualInstallResult(String gameId, boolean success, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", success);
            payload.put("gameId", nullToEmpty(gameId));
            // 成功时不带 error 字段
            if (!success) {
                payload.put("error", nullToEmpty(error));
            }
            dispatch("onVirtualInstallResult", payload);
        } catch (JSONException ignored) {
        }
    }

    public void emitVirtualUninstallResult(String gameId, boolean success, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", success);
            payload.put("gameId", nullToEmpty(gameId));
            if (!success) {
                payload.put("error", nullToEmpty(error));
            }
            dispatch("onVirtualUninstallResult", payload);
        } catch (JSONException ignored) {
        }
    }

    public void emitVirtualLaunchResult(String gameId, boolean success, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", success);
            payload.put("gameId", nullToEmpty(gameId));
            if (!success) {
                payload.put("error", nullToEmpty(error));
            }
            dispatch("onVirtualLaunchResult", payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * JS 回调: onCloneAppResult, 克隆结果。
     */
    public void emitCloneAppResult(String gameId, boolean success, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ok", success);
            payload.put("gameId", nullToEmpty(gameId));
            if (!success) {
                payload.put("error", nullToEmpty(error));
            }
            dispatch("onCloneAppResult", payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * JS 回调: onLocalApkPicked, 选完本地 APK 后通知 JS 端。
     * gameId/gameName 为空时不带。
     */
    public void emitLocalApkPicked(String apkPath, String gameId, String gameName) {
        try {
            JSONObject payload = new JSONObject();
            // apkPath is always present, as an empty string when null, since JSONObject.put with a
            // null value would remove the key.
            payload.put("apkPath", nullToEmpty(apkPath));
            if (gameId != null) payload.put("gameId", gameId);
            if (gameName != null) payload.put("gameName", gameName);
            dispatch("onLocalApkPicked", payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * 通知 JS 端"已安装游戏列表变化"。
     */
    public void emitInstalledGamesChanged() {
        dispatchNoArg("onInstalledGamesChanged");
    }

    /**
     * 虚拟游戏状态变更通知: onVirtualGameStateChange。
     */
    public void emitVirtualGameStateChange(String gameId, String state) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("gameId", nullToEmpty(gameId));
            payload.put("state", nullToEmpty(state));
            dispatch("onVirtualGameStateChange", payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * For method onVirtualGameStateChange and payload {"gameId":"g1","state":"running"}, the
     * script is window.onVirtualGameStateChange &&
     * window.onVirtualGameStateChange("{\"gameId\":\"g1\",\"state\":\"running\"}"); so the JS side
     * receives a string it must parse itself.
     */
    private void dispatch(String method, JSONObject payload) {
        String script = "window." + method + " && window." + method + "(" + JSONObject.quote(payload.toString()) + ");";
        send(script);
    }

    private void dispatchNoArg(String method) {
        String script = "window." + method + " && window." + method + "();";
        send(script);
    }

    private synchronized void send(String script) {
        if (runner.isReady()) {
            runner.runJs(script);
        } else {
            // When 64 scripts are already waiting, the oldest is dropped to make room, so a long
            // wait loses the earliest events, not the latest.
            if (queue.size() >= MAX_QUEUE) queue.pollFirst();
            queue.offerLast(script);
        }
    }

    /**
     * Keeps required keys present, because org.json removes a key when put is given null.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
