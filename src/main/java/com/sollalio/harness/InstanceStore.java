/*
 * Stores the host list as one JSON array string in private SharedPreferences, alongside the active
 * host id and a split-mode flag. Every read goes through list(), which parses the stored array and
 * seeds two default hosts when nothing usable is stored. Mutators load the list, change it and
 * write the whole array back through save(). The list operations are synchronized on the store, so
 * one store's read-modify-write sequences do not interleave.
 */
package com.sollalio.harness;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists the list of Kara hosts, the active one and UI prefs in SharedPreferences. */
public class InstanceStore {
    /**
     * Preference file name; changing it would leave every saved host and setting behind in the old
     * file.
     */
    private static final String PREFS = "kara_harness_android_v1";
    private static final String KEY_LIST = "instances";
    private static final String KEY_ACTIVE = "active_id";
    private static final String KEY_SPLIT = "split_mode";

    private final SharedPreferences prefs;

    public InstanceStore(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized List<KaraInstance> list() {
        // Each call builds a fresh list, so edits to the returned objects persist only when the
        // list is passed back to save().
        String raw = prefs.getString(KEY_LIST, null);
        List<KaraInstance> out = new ArrayList<>();
        // With no stored key, two default hosts are written back at once, so later calls read them
        // from storage.
        if (raw == null) {
            // seed the two known hosts on first run
            out.add(new KaraInstance("linux-server", "Linux Server", "linux", "https://harness-host.example", "", true));
            out.add(new KaraInstance("windows-pc", "Windows PC", "windows", "", "", true));
            save(out);
            return out;
        }
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                KaraInstance k = KaraInstance.fromJson(arr.optJSONObject(i));
                if (k != null) out.add(k);
            }
        } catch (Exception ignored) { }
        // Malformed JSON is ignored and entries that fromJson rejects are dropped; if nothing
        // remains, the same defaults are reseeded and saved over the unreadable value.
        if (out.isEmpty()) {
            out.add(new KaraInstance("linux-server", "Linux Server", "linux", "https://harness-host.example", "", true));
            out.add(new KaraInstance("windows-pc", "Windows PC", "windows", "", "", true));
            save(out);
        }
        return out;
    }

    public synchronized void save(List<KaraInstance> instances) {
        JSONArray arr = new JSONArray();
        for (KaraInstance k : instances) arr.put(k.toJson());
        // apply() writes to disk in the background, while reads through prefs see the new list at
        // once.
        prefs.edit().putString(KEY_LIST, arr.toString()).apply();
    }

    /**
     * Replaces the first host with the same id in place, keeping its position, or appends it when
     * no id matches.
     */
    public synchronized void upsert(KaraInstance k) {
        List<KaraInstance> all = list();
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(k.id)) { all.set(i, k); replaced = true; break; }
        }
        if (!replaced) all.add(k);
        save(all);
    }

    public synchronized void remove(String id) {
        List<KaraInstance> all = list();
        List<KaraInstance> out = new ArrayList<>();
        for (KaraInstance k : all) if (!k.id.equals(id)) out.add(k);
        save(out);
        // If the removed host was active, the first remaining host becomes active; when none
        // remain, the stored active id is left unchanged.
        if (id.equals(getActiveId()) && !out.isEmpty()) setActiveId(out.get(0).id);
    }

    public synchronized void updateToken(String id, String token) {
        if (id == null || token == null) return;
        List<KaraInstance> all = list();
        for (KaraInstance k : all) {
            // Saves only when the token actually differs, so an unchanged token causes no write.
            if (k.id.equals(id) && !token.equals(k.token)) {
                k.token = token;
                save(all);
                return;
            }
        }
    }

    public synchronized KaraInstance find(String id) {
        for (KaraInstance k : list()) if (k.id.equals(id)) return k;
        return null;
    }

    public String getActiveId() {
        String id = prefs.getString(KEY_ACTIVE, null);
        // A stored id is used only while it still names a host; otherwise the first host is
        // returned, and "linux-server" only when the list is empty.
        if (id != null && find(id) != null) return id;
        List<KaraInstance> all = list();
        return all.isEmpty() ? "linux-server" : all.get(0).id;
    }

    public void setActiveId(String id) { prefs.edit().putString(KEY_ACTIVE, id).apply(); }

    public boolean isSplitMode() { return prefs.getBoolean(KEY_SPLIT, false); }
    public void setSplitMode(boolean split) { prefs.edit().putBoolean(KEY_SPLIT, split).apply(); }

    /** JSON of all hosts with tokens replaced by a hasToken flag. */
    public String toSafeJson() {
        // hasToken is true only for a non-null, non-empty token; an empty string gives false, and
        // the token text itself is never written.
        JSONArray arr = new JSONArray();
        for (KaraInstance k : list()) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", k.id); o.put("name", k.name); o.put("type", k.type);
                o.put("url", k.url); o.put("enabled", k.enabled);
                o.put("hasToken", k.token != null && !k.token.isEmpty());
            } catch (Exception ignored) { }
            arr.put(o);
        }
        return arr.toString();
    }
}
