/*
 * Process-wide entry point that stores the box and game account pairs as one JSON document through
 * a content-provider-backed store. init must run first, since it creates the store that every
 * other method uses. Each update reads the current document, replaces one account and writes the
 * whole document back, so the other account is kept. Reads turn unparseable JSON into an empty
 * result.
 */
package com.weldatra.shared;

import android.content.Context;

import com.weldatra.shared.callback.OnResult;
import com.weldatra.shared.db.DbContentProvider;
import com.weldatra.shared.util.SDLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedData {
    private static final String TAG = "SharedData";

    private IContentProvider mContentProvider;

    private static SharedData mInstance;

    /**
     * Lazily creates the shared instance on first call.
     */
    public static SharedData getInstance() {
        if (mInstance == null) {
            mInstance = new SharedData();
        }
        return mInstance;
    }

    /**
     * Turns on debug logging and replaces any earlier store; the callback is passed through to the
     * store's init.
     */
    public void init(Context context, OnResult onResult) {
        SDLog.isDebug = true;
        mContentProvider = new DbContentProvider();
        mContentProvider.init(context, onResult);
    }

    public boolean hasSharedData() {
        return mContentProvider.hasContent();
    }

    public SharedAccountResult readSharedAccountResult() {
        SharedAccountResult result = new SharedAccountResult();
        try {
            String jsonString = mContentProvider.readContent();
            JSONObject json = new JSONObject(jsonString);
            JSONObject jsonBox = json.optJSONObject("box");

            String boxUser = "", boxPass = "";

            if (jsonBox != null) {
                boxUser = jsonBox.optString("user", "");
            }
            if (jsonBox != null) {
                boxPass = jsonBox.optString("pass", "");
            }

            String gameUser = "", gamePass = "";

            JSONObject jsonGame = json.optJSONObject("game");
            if (jsonGame != null) {
                gameUser = jsonGame.optString("user", "");
            }
            if (jsonGame != null) {
                gamePass = jsonGame.optString("pass", "");
            }
            // An account is kept only if its user is non-empty, so an entry with a pass but an
            // empty user is dropped.
            if (!boxUser.isEmpty()) {
                result.setBoxAccount(new SharedAccount(boxUser, boxPass));
            }
            if (!gameUser.isEmpty()) {
                result.setGameAccount(new SharedAccount(gameUser, gamePass));
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so unparseable content gives an
            // empty result.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false when the write fails or the store reports no shared data; passing null removes
     * the box entry from the written JSON.
     */
    public boolean updateBoxAccount(SharedAccount boxSharedAccount) {
        try {
            SharedAccountResult result = readSharedAccountResult();
            result.setBoxAccount(boxSharedAccount);
            String jsonString = result.toJson();
            return mContentProvider.writeContent(jsonString);
        } catch (Exception e) {
            SDLog.d(TAG, "更新BoxAccount失败：" + e.getMessage());
            return false;
        }
    }

    public boolean updateGameAccount(SharedAccount gameSharedAccount) {
        try {
            SharedAccountResult result = readSharedAccountResult();
            result.setGameAccount(gameSharedAccount);
            String jsonString = result.toJson();
            return mContentProvider.writeContent(jsonString);
        } catch (Exception e) {
            SDLog.d(TAG, "更新GameAccount失败：" + e.getMessage());
            return false;
        }
    }

}
