/*
 * Holds one installed game as a fixed value and converts it to and from org.json objects. The
 * constructors turn a null name, icon or bundleId into an empty string, so toJson never writes a
 * null for them. The list helpers convert a list or array element by element.
 */
package com.tools.bridge.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstalledGame {
    public final String gameId;
    public final String name;
    public final String icon;
    public final long installedAt;
    /**
     * 可选字段：持久化并从 JSON 读取，缺失时为空字符串。
     */
    public final String bundleId;

    /**
     * Leaves bundleId empty, so toJson leaves that key out.
     */
    public InstalledGame(String gameId, String name, String icon, long installedAt) {
        this(gameId, name, icon, installedAt, "");
    }

    public InstalledGame(String gameId, String name, String icon, long installedAt, String bundleId) {
        this.gameId = gameId;
        this.name = name == null ? "" : name;
        this.icon = icon == null ? "" : icon;
        this.installedAt = installedAt;
        this.bundleId = bundleId == null ? "" : bundleId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("gameId", gameId);
        o.put("name", name);
        o.put("icon", icon);
        o.put("installedAt", installedAt);
        // 仅当存在时写入
        if (bundleId != null && !bundleId.isEmpty()) {
            o.put("bundleId", bundleId);
        }
        return o;
    }

    /**
     * Only gameId is required, and getString throws JSONException when it is missing. The other
     * keys fall back to an empty string or 0, so a bundleId left out by toJson reads back as an
     * empty string.
     */
    public static InstalledGame fromJson(JSONObject o) throws JSONException {
        return new InstalledGame(
                o.getString("gameId"),
                o.optString("name", ""),
                o.optString("icon", ""),
                o.optLong("installedAt", 0L),
                o.optString("bundleId", "")
        );
    }

    public static JSONArray listToJsonArray(List<InstalledGame> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (InstalledGame g : list) a.put(g.toJson());
        return a;
    }

    /**
     * A single element that is not an object makes the whole call throw, so no partial list is
     * returned.
     */
    public static List<InstalledGame> listFromJsonArray(JSONArray a) throws JSONException {
        List<InstalledGame> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            out.add(fromJson(a.getJSONObject(i)));
        }
        return out;
    }
}
