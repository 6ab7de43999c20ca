/*
 * Keeps one WebSocket per enabled, signed-in saved server and fans its events out to listeners on
 * the main thread. sync() reconciles the open sockets against InstanceStore. connect() opens a
 * socket whose callbacks hop to the main Handler and act only while that socket is still the one
 * held in sockets. dropped() either parks a server in AUTH after a 401/403, or schedules a retry
 * whose delay doubles from 2 s up to 60 s. dispatch() keeps each server's pending-approval map in
 * step with hello, approval_request and approval_result events before forwarding them. The maps
 * are plain HashMaps written from main-thread callbacks, so the public methods belong on the main
 * thread too.
 */
package com.sollalio.harness;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app-wide connection to Kara: one WebSocket per saved server, held by a process singleton.
 * A transport ping keeps the idle socket alive and the read timeout is disabled (0), so a quiet
 * socket is never torn down as "dead". Dropped sockets are retried with a doubling backoff.
 *
 * Consumers add a {@link Listener} to get events and link states.
 *
 * It holds the live set of pending approvals per server, from hello.pending plus any approval_request
 * not yet resolved. One send() is exposed for approve/deny and other commands.
 */
public final class KaraHub {

    /** Link states a listener can show. */
    public static final String IDLE = "idle";
    public static final String CONNECTING = "connecting";
    public static final String CONNECTED = "connected";
    public static final String OFFLINE = "offline";
    /**
     * sync() skips servers in this state; reconnect() clears it.
     */
    public static final String AUTH = "auth"; // credential missing or rejected; not retried until re-signed-in

    /**
     * Both methods are called on the main thread; an exception thrown from either is swallowed.
     */
    public interface Listener {
        /** A decoded event ({type, ...}) for this server. */
        void onEvent(String instanceId, JSONObject evt);
        /** The live link state for this server changed. */
        void onState(String instanceId, String state);
    }

    /**
     * Built from the application context, so no Activity is held by the singleton.
     */
    private static KaraHub instance;
    public static synchronized KaraHub get(Context c) {
        if (instance == null) instance = new KaraHub(c.getApplicationContext());
        return instance;
    }

    /** Test-only: drop the process singleton and close its connections so the next get() is fresh. */
    static synchronized void resetForTests() {
        // Closes sockets first so their late callbacks find no matching entry and do nothing.
        if (instance != null) instance.closeAll();
        instance = null;
    }

    private final Context app;
    private final InstanceStore store;
    private final OkHttpClient client;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write lets a listener remove itself while dispatch or setState is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * An entry exists from connect() until close() or dropped(); its presence keeps sync() from
     * opening a second socket.
     */
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Map<String, String> states = new HashMap<>();                   // last link state per server
    private final Map<String, Integer> backoff = new HashMap<>();                 // reconnect delay (s), doubling to a cap
    private final Map<String, LinkedHashMap<String, JSONObject>> pending = new HashMap<>(); // pending approvals by id
    private final Map<String, Runnable> retries = new HashMap<>();                // pending delayed reconnect per server
    /**
     * Only setVisible and isVisible touch this map.
     */
    private final Map<String, Integer> visible = new HashMap<>();                 // screens currently watching, per server

    private KaraHub(Context c) {
        app = c;
        store = new InstanceStore(c);
        // pingInterval drives the transport lifetime (keepalive). readTimeout 0 hands tear-down to
        // the ping instead of a socket-read timeout, so a quiet socket is never misread as hung.
        client = KaraApi.http().newBuilder()
                .pingInterval(25, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    // ---- consumer API -----------------------------------------------------------------------

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * A server never seen here reports IDLE.
     */
    public String state(String id) { String s = states.get(id); return s != null ? s : IDLE; }

    /** Live pending approvals for a server (arrival order). Empty if none. */
    public List<JSONObject> pending(String id) {
        LinkedHashMap<String, JSONObject> m = pending.get(id);
        // Returns a copy, so callers can't change the live map.
        return m != null ? new ArrayList<>(m.values()) : new ArrayList<>();
    }
    public int pendingCount(String id) { LinkedHashMap<String, JSONObject> m = pending.get(id); return m != null ? m.size() : 0; }

    /**
     * Counts the screens watching this server. true raises the count, false lowers it, never below
     * zero; the server counts as visible while the count is above zero.
     */
    public void setVisible(String id, boolean on) {
        // Example: a count of 1 turned off becomes 0 and the entry is removed; turning off again
        // computes max(0, -1) = 0, so the entry stays absent.
        int v = Math.max(0, (visible.containsKey(id) ? visible.get(id) : 0) + (on ? 1 : -1));
        if (v == 0) visible.remove(id); else visible.put(id, v);
    }
    public boolean isVisible(String id) { return visible.containsKey(id); }

    /**
     * Reconcile connections to the saved servers: connect any enabled, signed-in one not yet
     * connected, waiting to retry or rejected; drop sockets for removed/disabled/signed-out ones.
     */
    public void sync() {
        List<KaraInstance> list = store.list();
        List<String> live = new ArrayList<>();
        for (KaraInstance ki : list) {
            if (ki.enabled && ki.hasUrl() && ki.token != null && !ki.token.isEmpty()) {
                live.add(ki.id);
                // A socket already open, a retry already scheduled, or a rejected credential each
                // stop a new connect.
                if (!sockets.containsKey(ki.id) && !retries.containsKey(ki.id)
                        && !AUTH.equals(states.get(ki.id))) connect(ki);
            } else {
                // A server with no url, or with a url and a token (so disabled), shows IDLE; one
                // with a url but no token shows AUTH.
                setState(ki.id, (!ki.hasUrl() || (ki.token != null && !ki.token.isEmpty())) ? IDLE : AUTH);
            }
        }
        // Iterates a copy because close() removes from sockets.
        for (String id : new ArrayList<>(sockets.keySet())) if (!live.contains(id)) close(id);
    }

    /** Drop and reopen one server's connection, resetting its backoff and state. */
    public void reconnect(String id) {
        close(id);
        // Clearing the state lifts an AUTH block, and clearing backoff restarts retry delays at 2
        // s.
        backoff.remove(id); states.remove(id);
        KaraInstance ki = store.find(id);
        // A server that can't connect still gets its state refreshed by sync().
        if (ki != null && ki.enabled && ki.hasUrl() && ki.token != null && !ki.token.isEmpty()) connect(ki);
        else sync();
    }

    /** Drop one server's connection. */
    public void close(String id) {
        // Cancels any scheduled retry so it can't reopen the link after this close.
        Runnable r = retries.remove(id); if (r != null) main.removeCallbacks(r);
        WebSocket ws = sockets.remove(id);
        // The later onClosed callback is ignored, because dropped() finds this socket no longer in
        // sockets.
        if (ws != null) try { ws.close(1000, "bye"); } catch (Exception ignored) {}
        // Pending approvals are dropped with the link; the next hello rebuilds them.
        pending.remove(id);
        setState(id, IDLE);
    }

    /** Drop every connection, and every retry that is waiting to reopen one. */
    public void closeAll() {
        for (String id : new ArrayList<>(sockets.keySet())) close(id);
        for (String id : new ArrayList<>(retries.keySet())) close(id);
    }

    /** Send a JSON command on a live socket. Returns false if that link isn't up. */
    public boolean send(String id, JSONObject payload) {
        WebSocket ws = sockets.get(id);
        // Needs both a socket and CONNECTED state; ws.send itself returns false once the socket is
        // closing or its outgoing queue is full.
        return ws != null && CONNECTED.equals(states.get(id)) && ws.send(payload.toString());
    }

    /** Answer a pending approval over the live socket and drop it from {@link #pending} once sent. */
    public boolean answerApproval(String id, String reqId, String answer) {
        boolean sent;
        // A JSONException from put is reported as not sent.
        try { sent = send(id, new JSONObject().put("type", "approve").put("id", reqId).put("answer", answer)); }
        catch (Exception e) { sent = false; }
        LinkedHashMap<String, JSONObject> pm = pending.get(id);
        // The entry is removed only after a successful send; an approval_result event from the
        // server also removes it.
        if (sent && pm != null) pm.remove(reqId);
        return sent;
    }

    // ---- socket internals --------------------------------------------------------------------

    private void connect(KaraInstance ki) {
        // Without a url or token there is nothing to open, and the state is left unchanged.
        String url = ki.wsUrl(); if (url.isEmpty()) return;
        setState(ki.id, CONNECTING);
        final String id = ki.id;
        WebSocket ws = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                // Backoff resets only after a real open, so repeated failures keep doubling the
                // delay.
                main.post(() -> { if (sockets.get(id) == socket) { backoff.remove(id); setState(id, CONNECTED); } });
            }
            @Override public void onMessage(WebSocket socket, String text) {
                // Parsing happens on OkHttp's thread; frames that aren't JSON objects are dropped.
                JSONObject evt; try { evt = new JSONObject(text); } catch (Exception e) { return; }
                main.post(() -> { if (sockets.get(id) == socket) dispatch(id, evt); });
            }
            @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
                // No response means a network failure, which is reported as code 0 and retried.
                int code = response != null ? response.code() : 0; // 401/403 = auth, not transport
                main.post(() -> dropped(id, socket, code));
            }
            @Override public void onClosing(WebSocket socket, int code, String reason) {
                // Answering the server's close frame lets OkHttp finish the close and call onClosed.
                socket.close(1000, null);
            }
            @Override public void onClosed(WebSocket socket, int code, String reason) {
                // A close started by the server is handled like a transport drop and retried.
                main.post(() -> dropped(id, socket, 0));
            }
        });
        // Callbacks run via the main Handler, so when connect runs on the main thread this entry
        // is in place before any callback checks it.
        sockets.put(id, ws); // callbacks match against this entry to ignore superseded sockets
    }

    private void dropped(String id, WebSocket socket, int code) {
        if (sockets.get(id) != socket) return; // a newer socket already took this slot
        sockets.remove(id);
        pending.remove(id);
        // Clearing the saved token makes sync() treat the server as signed out, so it is not
        // reopened until a new token is saved.
        if (code == 401 || code == 403) { // stale token: never retry-loop, wait for a re-sign-in
            store.updateToken(id, "");
            setState(id, AUTH);
            return;
        }
        setState(id, OFFLINE);
        // Successive delays run 2, 4, 8, 16, 32, 60, 60 seconds.
        int delay = backoff.containsKey(id) ? Math.min(backoff.get(id) * 2, 60) : 2;
        backoff.put(id, delay);
        // Rechecks the saved server when it fires, so a server disabled, signed out or already
        // reconnected in the meantime is not reopened.
        Runnable r = () -> {
            retries.remove(id);
            KaraInstance k = store.find(id);
            if (k != null && k.enabled && k.hasUrl() && k.token != null && !k.token.isEmpty() && !sockets.containsKey(id)) connect(k);
        };
        retries.put(id, r);
        main.postDelayed(r, delay * 1000L);
    }

    private void dispatch(String id, JSONObject evt) {
        String type = evt.optString("type");
        LinkedHashMap<String, JSONObject> pm = pending.get(id);
        // Created on the first event, so every later branch can write to it.
        if (pm == null) { pm = new LinkedHashMap<>(); pending.put(id, pm); }
        if ("hello".equals(type)) {
            // hello replaces the whole set; entries without an id are skipped.
            pm.clear();
            JSONArray a = evt.optJSONArray("pending");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i); if (o != null && o.has("id")) pm.put(o.optString("id"), o);
            }
        } else if ("approval_request".equals(type)) {
            // A repeated id replaces the stored event but keeps its original place in arrival
            // order; a missing id is stored under "".
            pm.put(evt.optString("id"), evt);
        } else if ("approval_result".equals(type)) {
            pm.remove(evt.optString("id"));
        }
        // Listeners run after the map update, so pending() already reflects this event.
        for (Listener l : listeners) try { l.onEvent(id, evt); } catch (Exception ignored) {}
    }

    private void setState(String id, String s) {
        // Repeating the current state notifies no one.
        if (s.equals(states.get(id))) return;
        states.put(id, s);
        for (Listener l : listeners) try { l.onState(id, s); } catch (Exception ignored) {}
    }

}
