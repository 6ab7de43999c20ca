/*
 * Holds one saved server's settings, normalizes its base url on construction, derives the
 * WebSocket url from it and round-trips through JSON via toJson and fromJson.
 */
package com.sollalio.harness;

import android.net.Uri;

import org.json.JSONObject;

/**
 * One saved Kara server (id, name, type, url, token, enabled, user).
 */
public class KaraInstance {
    public String user = "";  // signed-in username (cache for display)
    public String id;
    public String name;
    public String type;      // e.g. "windows" | "linux"; "custom" by default
    public String url;       // normalized base url, e.g. http://203.0.113.5:3000
    public String token;     // bearer token ("" if signed out)
    public boolean enabled;

    public KaraInstance(String id, String name, String type, String url, String token, boolean enabled) {
        // A null type becomes "custom" and a null token becomes "", so later code can compare them
        // without null checks.
        this.id = id; this.name = name; this.type = type == null ? "custom" : type;
        this.url = normalizeUrl(url); this.token = token == null ? "" : token; this.enabled = enabled;
    }

    public static String normalizeUrl(String u) {
        if (u == null) return "";
        u = u.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        // A scheme typed in capitals, e.g. "HTTP://", is lower-cased so it isn't prefixed again.
        u = u.replaceFirst("(?i)^https://", "https://").replaceFirst("(?i)^http://", "http://");
        if (!u.isEmpty() && !u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        return u;
    }

    /** Same host as url, ws transport, token in the query. "" without a url or token. */
    public String wsUrl() {
        if (url.isEmpty() || token == null || token.isEmpty()) return "";
        String ws = url.startsWith("https://") ? ("wss://" + url.substring(8)) : ("ws://" + url.substring(7));
        return ws + "/ws?token=" + Uri.encode(token);
    }

    /** Short tag for the server type. */
    public String badgePrefix() {
        if ("windows".equals(type)) return "Win";
        if ("linux".equals(type)) return "Linux";
        return "Kara";
    }

    public boolean hasUrl() { return url != null && !url.trim().isEmpty(); }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("name", name); o.put("type", type); o.put("url", url);
            o.put("token", token); o.put("enabled", enabled); o.put("user", user);
        } catch (Exception ignored) {}
        return o;
    }

    public static KaraInstance fromJson(JSONObject o) {
        if (o == null) return null;
        // A missing id gets a time-based "inst_" id, and a missing enabled flag defaults to true.
        KaraInstance k = new KaraInstance(
                o.optString("id", "inst_" + System.currentTimeMillis()),
                o.optString("name", "Kara"), o.optString("type", "custom"),
                o.optString("url", ""), o.optString("token", ""), o.optBoolean("enabled", true));
        k.user = o.optString("user", "");
        return k;
    }
}
