/*
 * Holds up to two account pairs, one tagged box and one tagged game, either of which may be null.
 * The has, isEmpty and isSame checks look only at which fields are set, and toJson writes the
 * shape that SharedData parses back.
 */
package com.weldatra.shared;

import org.json.JSONObject;

public class SharedAccountResult {
    public SharedAccount boxAccount;
    public SharedAccount gameAccount;

    public void setBoxAccount(SharedAccount account) {
        this.boxAccount = account;
    }

    public void setGameAccount(SharedAccount account) {
        this.gameAccount = account;
    }

    public boolean hasBoxAccount() {
        return boxAccount != null;
    }

    public boolean hasGameAccount() {
        return gameAccount != null;
    }

    public boolean hasBoth() {
        return boxAccount != null && gameAccount != null;
    }

    public boolean isEmpty() {
        return boxAccount == null && gameAccount == null;
    }

    /**
     * True only when both accounts are set and their user and pass strings are equal.
     */
    public boolean isSame() {
        return (
                hasBoth()
                        && boxAccount.user.equals(gameAccount.user)
                        && boxAccount.pass.equals(gameAccount.pass)
        );
    }

    /**
     * Builds the JSON by hand, quoting each string with JSONObject.quote; absent accounts are left
     * out, so with only a game account the result is {"game":{"user":...,"pass":...}} and with
     * neither it is {}.
     */
    public String toJson() {
        StringBuilder boxJsonSb = new StringBuilder();
        StringBuilder gameJsonSb = new StringBuilder();
        if (boxAccount != null) {
            boxJsonSb.append("\"box\":{\"user\":");
            boxJsonSb.append(JSONObject.quote(boxAccount.user)).append(",\"pass\":");
            boxJsonSb.append(JSONObject.quote(boxAccount.pass)).append("}");
        }
        if (gameAccount != null) {
            gameJsonSb.append("\"game\":{\"user\":");
            gameJsonSb.append(JSONObject.quote(gameAccount.user)).append(",\"pass\":");
            gameJsonSb.append(JSONObject.quote(gameAccount.pass)).append("}");
        }
        StringBuilder sb = new StringBuilder("{");
        // The comma goes in only when both parts are present, which keeps the object valid.
        if (boxAccount != null) {
            sb.append(boxJsonSb);
            if (gameAccount != null) {
                sb.append(",");
            }
        }
        if (gameAccount != null) {
            sb.append(gameJsonSb);
        }
        sb.append("}");
        return sb.toString();
    }
}
