/*
 * Wraps the server's HTTP endpoints as static fire-and-forget calls: each builds an OkHttp
 * request, runs it on the four-thread IO pool and hands the outcome to a Cb on the main thread
 * through post(). Authed calls first check that the KaraInstance has a url and a non-empty token,
 * then authed() adds a Bearer header. callObj and getArr parse the body into a JSONObject or
 * JSONArray, while screenSnapshot and tts read raw bytes. Non-2xx statuses become messages through
 * errorOf, and thrown exceptions become messages through friendly.
 */
package com.sollalio.harness;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything that talks to a Kara server. Requests run on a background pool; callbacks land on the
 * main thread. Authed calls take the server URL and token from the given KaraInstance.
 */
public final class KaraApi {

    /**
     * Receives either a result with a null error, or a null result with an error message; post()
     * always delivers it on the main looper. tts is the one call that can report (null, null).
     */
    public interface Cb<T> { void done(T result, String error); }

    /** Reply from /api/voice/tts: the audio bytes, their content type and the provider that rendered them. */
    public static final class AudioBlob {
        public final byte[] bytes;
        public final String contentType;
        public final String provider;
        public AudioBlob(byte[] b, String c, String p) { bytes = b; contentType = c; provider = p; }
    }

    /**
     * Content type for every JSON request body built here.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared client with 10 s to connect and 30 s per read or write. KaraHub derives its WebSocket
     * client from this one through http(), so changes here reach that client too, except the read
     * timeout it overrides.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Four worker threads run every blocking call; a fifth concurrent request waits in the pool's
     * queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Target of post(), so callbacks may touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private KaraApi() {}

    /** The shared HTTP client. */
    public static OkHttpClient http() { return HTTP; }

    // ---- one-off calls against a raw url (no saved instance token yet) ------

    /** POST /api/auth/login with user and pin. */
    public static void login(String url, String user, String pin, Cb<JSONObject> cb) {
        // The catch covers the checked JSONException from put and OkHttp's
        // IllegalArgumentException for a malformed url; it passes the raw exception message rather
        // than friendly()'s wording.
        try {
            JSONObject body = new JSONObject().put("user", user).put("pin", pin);
            // The path is appended directly, so a url ending in "/" would produce a double slash.
            Request req = new Request.Builder().url(url + "/api/auth/login")
                    .post(RequestBody.create(body.toString(), JSON)).build();
            callObj(req, cb);
        } catch (Exception e) { post(cb, null, e.getMessage()); }
    }

    /** GET /api/setup (no auth). Used to probe whether a url is a Kara server. */
    public static void probe(String url, Cb<JSONObject> cb) {
        // A 2xx whose body is not a JSON object fails parsing in callObj, and friendly() turns
        // that JSONException into the "not a server" message the probe relies on. A malformed
        // url makes OkHttp throw IllegalArgumentException, which reaches cb as its message.
        try {
            Request req = new Request.Builder().url(url + "/api/setup").get().build();
            callObj(req, cb);
        } catch (Exception e) { post(cb, null, e.getMessage()); }
    }

    /** GET /api/app/android (no auth). */
    public static void appAndroidInfo(String url, Cb<JSONObject> cb) {
        try {
            Request req = new Request.Builder().url(url + "/api/app/android").get().build();
            callObj(req, cb);
        } catch (Exception e) { post(cb, null, e.getMessage()); }
    }

    // ---- authed calls against a saved instance -------------------------------

    public static void status(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/status", cb); }
    public static void profile(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/profile", cb); }
    public static void mobileInfo(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/mobile/info", cb); }
    /** GET /api/crew. */
    public static void crew(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/crew", cb); }

    /** GET /api/crew/messages, the last 40. A null or empty agentKey means the whole team. */
    public static void crewMessages(KaraInstance ki, String agentKey, Cb<JSONArray> cb) {
        // For example, agentKey "ops lead" gives "?agent=ops%20lead&limit=40".
        String q = (agentKey == null || agentKey.isEmpty()) ? "?limit=40"
                : "?agent=" + Uri.encode(agentKey) + "&limit=40";
        getArr(ki, "/api/crew/messages" + q, cb);
    }

    /** POST an action to /api/crew. */
    public static void crewAction(KaraInstance ki, JSONObject body, Cb<JSONObject> cb) {
        postObj(ki, "/api/crew", body, cb);
    }
    public static void vaultGraph(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/vault/graph", cb); }
    public static void vaultNote(KaraInstance ki, String path, Cb<JSONObject> cb) {
        // Uri.encode also escapes "/", so "notes/a b.md" is sent as p=notes%2Fa%20b.md.
        getObj(ki, "/api/vault/note?p=" + Uri.encode(path), cb);
    }
    public static void approvals(KaraInstance ki, Cb<JSONArray> cb) { getArr(ki, "/api/approvals", cb); }
    public static void settings(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/settings", cb); }
    public static void saveSettings(KaraInstance ki, JSONObject body, Cb<JSONObject> cb) {
        postObj(ki, "/api/settings", body, cb);
    }
    public static void screenState(KaraInstance ki, Cb<JSONObject> cb) { getObj(ki, "/api/screen/state", cb); }
    public static void screenControl(KaraInstance ki, boolean take, Cb<JSONObject> cb) {
        // The try only exists for the checked JSONException that JSONObject.put declares.
        try {
            postObj(ki, "/api/screen/control", new JSONObject().put("take", take), cb);
        } catch (Exception e) { post(cb, null, e.getMessage()); }
    }
    public static void signOutAll(KaraInstance ki, Cb<JSONObject> cb) {
        // Sends an empty "{}" body, since the endpoint is a POST with nothing to say.
        postObj(ki, "/api/users/signout", new JSONObject(), cb);
    }

    public static void sessions(KaraInstance ki, Cb<JSONArray> cb) { getArr(ki, "/api/sessions", cb); }
    public static void session(KaraInstance ki, String id, Cb<JSONObject> cb) {
        getObj(ki, "/api/sessions/" + Uri.encode(id), cb);
    }

    /**
     * GET the latest screen frame (PNG bytes) from the server, decoded to a Bitmap off the main
     * thread. Reports an error when not signed in or when the frame can't be decoded.
     */
    public static void screenSnapshot(KaraInstance ki, Cb<Bitmap> cb) {
        // The sign-in error still goes through post(), so the callback runs on a later main-loop
        // turn, never inline.
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "Sign in first"); return;
        }
        // Runs its own request instead of callObj because the body is image bytes, not JSON.
        IO.execute(() -> {
            try {
                // Cache-bust so a stale frame is never served.
                String path = "/api/screen/latest.png?t=" + System.currentTimeMillis();
                Request req = authed(ki, path).get().build();
                // try-with-resources closes the response and its body on every branch.
                try (Response resp = HTTP.newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        byte[] b = resp.body().bytes();
                        // decodeByteArray returns null for bytes it can't decode, which is
                        // reported as an invalid frame.
                        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                        if (bmp != null) post(cb, bmp, null);
                        else post(cb, null, "Invalid image frame");
                    } else post(cb, null, "No live frame (" + resp.code() + ")");
                }
            } catch (Exception e) { post(cb, null, friendly(e)); }
        });
    }

    /**
     * POST raw bytes to /api/upload. The filename rides in an x-filename header; the body is sent
     * with the given mime type, or application/octet-stream if none.
     */
    public static void uploadFile(KaraInstance ki, String filename, String mime, byte[] data,
                                  Cb<JSONObject> cb) {
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "Sign in first"); return;
        }
        // An empty or null mime falls back to application/octet-stream.
        MediaType mt = MediaType.parse(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
        // Header values must be ASCII for OkHttp, so the filename is percent-encoded, e.g.
        // "résumé.pdf" becomes "r%C3%A9sum%C3%A9.pdf".
        Request req = authed(ki, "/api/upload")
                .header("x-filename", Uri.encode(filename == null ? "upload.bin" : filename))
                .post(RequestBody.create(data, mt)).build();
        callObj(req, cb);
    }

    // ---- voice ----------------------------------------------------------------

    /**
     * POST /api/voice/tts. Cb gets the audio bytes plus the provider that rendered them, or
     * (null, null) when the server answers 204. Runs off the main thread.
     */
    public static void tts(KaraInstance ki, String text, String prev, String next,
                           boolean cache, boolean concise, Cb<AudioBlob> cb) {
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "not signed in"); return;
        }
        IO.execute(() -> {
            try {
                // prev and next are added only when non-empty, so the server sees them absent
                // rather than blank.
                JSONObject body = new JSONObject().put("text", text).put("cache", cache).put("concise", concise);
                if (prev != null && !prev.isEmpty()) body.put("prev", prev);
                if (next != null && !next.isEmpty()) body.put("next", next);
                Request req = authed(ki, "/api/voice/tts").post(RequestBody.create(body.toString(), JSON)).build();
                try (Response resp = HTTP.newCall(req).execute()) {
                    // Both arguments are null here, so callers must treat (null, null) as "no
                    // audio" rather than as an error.
                    if (resp.code() == 204) { post(cb, null, null); return; } // no audio from the server
                    if (!resp.isSuccessful() || resp.body() == null) { post(cb, null, "HTTP " + resp.code()); return; }
                    byte[] bytes = resp.body().bytes();
                    // Even a 2xx body shorter than 100 bytes is rejected as empty audio.
                    if (bytes.length < 100) { post(cb, null, "empty audio"); return; }
                    // Missing headers fall back to audio/mpeg and "server".
                    String mime = resp.header("Content-Type", "audio/mpeg");
                    String provider = resp.header("X-TTS-Provider", "server");
                    post(cb, new AudioBlob(bytes, mime, provider), null);
                }
            } catch (Exception e) { post(cb, null, friendly(e)); }
        });
    }

    /** POST /api/voice/stt with a recorded audio blob. */
    public static void stt(KaraInstance ki, byte[] audio, String mime, Cb<JSONObject> cb) {
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "Sign in first"); return;
        }
        // Recordings default to audio/mp4 when no mime is given.
        MediaType mt = MediaType.parse(mime == null || mime.isEmpty() ? "audio/mp4" : mime);
        Request req = authed(ki, "/api/voice/stt").post(RequestBody.create(audio, mt)).build();
        callObj(req, cb);
    }

    // ---- plumbing -------------------------------------------------------------

    private static void getObj(KaraInstance ki, String path, Cb<JSONObject> cb) {
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "Sign in required"); return;
        }
        callObj(authed(ki, path).get().build(), cb);
    }

    private static void postObj(KaraInstance ki, String path, JSONObject body, Cb<JSONObject> cb) {
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "Sign in required"); return;
        }
        callObj(authed(ki, path).post(RequestBody.create(body.toString(), JSON)).build(), cb);
    }

    /**
     * Mirrors callObj but parses a JSONArray; a 2xx body holding a JSON object throws
     * JSONException, which friendly() reports.
     */
    private static void getArr(KaraInstance ki, String path, Cb<JSONArray> cb) {
        if (ki == null || !ki.hasUrl() || ki.token == null || ki.token.isEmpty()) {
            post(cb, null, "Sign in required"); return;
        }
        IO.execute(() -> {
            try (Response resp = HTTP.newCall(authed(ki, path).get().build()).execute()) {
                // The body is read before the status check so errorOf can pull the server's own
                // error text out of a failed reply.
                String raw = resp.body() != null ? resp.body().string() : "";
                if (!resp.isSuccessful()) { post(cb, null, errorOf(resp.code(), raw)); return; }
                post(cb, raw.isEmpty() ? new JSONArray() : new JSONArray(raw), null);
            } catch (Exception e) { post(cb, null, friendly(e)); }
        });
    }

    private static Request.Builder authed(KaraInstance ki, String path) {
        // Joins the saved base url and the path as-is; KaraInstance.normalizeUrl has already
        // stripped trailing slashes.
        return new Request.Builder().url(ki.url + path).header("Authorization", "Bearer " + ki.token);
    }

    private static void callObj(Request req, Cb<JSONObject> cb) {
        IO.execute(() -> {
            try (Response resp = HTTP.newCall(req).execute()) {
                String raw = resp.body() != null ? resp.body().string() : "";
                if (!resp.isSuccessful()) { post(cb, null, errorOf(resp.code(), raw)); return; }
                // An empty 2xx body yields an empty JSONObject rather than a parse error.
                post(cb, raw.isEmpty() ? new JSONObject() : new JSONObject(raw), null);
            } catch (Exception e) { post(cb, null, friendly(e)); }
        });
    }

    /**
     * Examples: 401 with {"error":"bad pin"} gives "bad pin (401)"; 401 with an empty body gives
     * "login required (401)"; 500 with an HTML body gives "HTTP 500". A body that is not JSON
     * throws inside the try and leaves msg null.
     */
    private static String errorOf(int code, String raw) {
        String msg = null;
        try { msg = new JSONObject(raw).optString("error", null); } catch (Exception ignored) {}
        if (code == 401 && msg == null) msg = "login required";
        return (msg != null ? msg : "HTTP " + code) + (code == 401 ? " (401)" : "");
    }

    /**
     * Maps the common network failures to fixed advice; any other exception yields its message, or
     * its class name when the message is null.
     */
    private static String friendly(Exception e) {
        String m = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        if (e instanceof UnknownHostException) return "Can't find that address. Check the URL.";
        if (e instanceof ConnectException) return "Can't reach Kara there. Is it running, and is LAN access on?";
        if (e instanceof SocketTimeoutException) return "Kara didn't answer in time.";
        if (e instanceof JSONException) return "That address answered, but it is not a Kara server.";
        return m;
    }

    /**
     * Queues the callback on the main Handler, so it runs after the current main-thread work
     * finishes.
     */
    private static <T> void post(Cb<T> cb, T result, String error) {
        MAIN.post(() -> cb.done(result, error));
    }
}
