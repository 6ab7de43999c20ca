/*
 * Checks the plain rules the app's features rely on, mostly without a screen: how server addresses
 * are normalized and turned into a socket address, and how the instance store seeds, orders and
 * exports instances. It also checks the rendered text of marked-up messages, how past chat content
 * is filtered, and the wording of API errors. The last checks cover how the hub parks a link after
 * a rejected token and how speech text is split and cleaned. Each test uses the store, the local
 * test server and waitFor from AppTestBase, and the asynchronous checks wait through waitFor.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rules the jobs rest on: addresses, the instance list, rendering, errors, links and speech text. */
public class RulesTest extends AppTestBase {

    @Test
    public void addressesAreNormalizedAndTheSocketAddressFollowsThem() {
        assertEquals("http://192.0.2.1:7777", KaraInstance.normalizeUrl("  192.0.2.1:7777// "));
        assertEquals("https://kara.example", KaraInstance.normalizeUrl("https://kara.example/"));
        // Null is expected to give an empty string rather than throw.
        assertEquals("", KaraInstance.normalizeUrl(null));
        KaraInstance k = new KaraInstance("a", "A", null, "https://kara.example/", "t k", true);
        // The expected socket address swaps https for wss, appends /ws and carries the token as a
        // query parameter, with its space encoded as %20 rather than '+'.
        assertEquals("wss://kara.example/ws?token=t%20k", k.wsUrl());
        // Passing a null type is expected to leave the instance typed as custom.
        assertEquals("custom", k.type);
        k.token = "";
        // With an empty token the expected socket address is empty, not a URL without a token.
        assertEquals("", k.wsUrl());
        // An empty JSON object must still yield a usable instance: enabled by default, with a
        // generated id that begins with inst_.
        KaraInstance back = KaraInstance.fromJson(new JSONObject());
        assertTrue(back.enabled);
        assertTrue(back.id.startsWith("inst_"));
    }

    @Test
    public void theStoreSeedsKeepsOrderMovesTheActiveOneAndHidesTokens() throws Exception {
        // Opens the preferences file under the name the test expects the store to read, so the
        // corrupt value written next reaches it.
        android.content.SharedPreferences p = RuntimeEnvironment.getApplication()
                .getSharedPreferences("kara_harness_android_v1", 0);
        // Unparsable JSON under the instances key is expected to make the store fall back to its
        // two seeded instances rather than fail.
        p.edit().putString("instances", "not json").commit();
        assertEquals(Arrays.asList("linux-server", "windows-pc"), ids());
        KaraInstance w = store.find("windows-pc");
        w.name = "PC";
        // Upserting an existing id is expected to replace that instance in place, and a new id to
        // be appended at the end, so the list keeps insertion order.
        store.upsert(w);
        store.upsert(new KaraInstance("third", "Third", "linux", "x", "secret", true));
        assertEquals(Arrays.asList("linux-server", "windows-pc", "third"), ids());
        assertEquals("PC", store.find("windows-pc").name);
        // Removing the active instance is expected to move the active id to one that remains, and
        // here that is linux-server.
        store.setActiveId("windows-pc");
        store.remove("windows-pc");
        assertEquals("linux-server", store.getActiveId());
        // After the removal the list is linux-server then third, so index 1 is the instance
        // holding the token. It must show only hasToken, and the token text must not appear
        // anywhere in the export.
        JSONArray safe = new JSONArray(store.toSafeJson());
        assertTrue(safe.getJSONObject(1).getBoolean("hasToken"));
        assertFalse(store.toSafeJson().contains("secret"));
    }

    /**
     * Collects the store's instance ids in list order, so that order checks compare plain strings.
     */
    private java.util.List<String> ids() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (KaraInstance k : store.list()) out.add(k.id);
        return out;
    }

    @Test
    public void markdownEscapesHtmlAndKeepsFencesApart() {
        // The expected text drops the heading marker and the fences, shows the list item with a
        // bullet, and keeps both HTML tags and the fenced **raw** as literal characters.
        Spanned s = Md.render("# Title\n- item <b>\n```\n**raw** <i>\n```\na*b*c");
        assertTrue(s.toString(), s.toString().startsWith("Title\n• item <b>\n**raw** <i>\n"));
        assertTrue(s.toString().trim().endsWith("\na*b*c"));
        // A single StyleSpan leaves no room for a span from the fenced **raw** or from a*b*c.
        assertEquals(1, s.getSpans(0, s.length(), StyleSpan.class).length);
        // Inside backticks the asterisks must survive as text and produce no span, even though "*
        // 3 *" could otherwise pair up.
        Spanned code = Md.render("`2 * 3 * 4` `**k**`");
        assertEquals("2 * 3 * 4 **k**", code.toString());
        assertEquals(0, code.getSpans(0, code.length(), StyleSpan.class).length);
    }

    @Test
    public void pastChatContentSkipsToolResultsAndAttachmentBlocks() throws Exception {
        JSONArray blocks = new JSONArray().put(new JSONObject().put("type", "text").put("text", "<attachment a.txt>"))
                .put(new JSONObject().put("type", "text").put("text", "hi"));
        // The block holding the attachment marker is expected to be left out, so only the other
        // text block remains.
        assertEquals("hi", ChatPane.contentText(blocks, true));
        // A list holding only a tool result gives null rather than an empty string, while an
        // image-only list with the flag false gives an empty string.
        assertNull(ChatPane.contentText(new JSONArray().put(new JSONObject().put("type", "tool_result")), true));
        assertEquals("", ChatPane.contentText(new JSONArray().put(new JSONObject().put("type", "image")), false));
    }

    @Test
    public void apiErrorsReadTheServersWordsOrSayWhatAnsweredInstead() throws Exception {
        String[] err = new String[1];
        // The test server is expected to reject this PIN with 401, and login's callback gets the
        // wording asserted below.
        KaraApi.login(server.url(), "kara", "0000", (r, e) -> err[0] = e);
        waitFor("login", () -> err[0] != null);
        assertEquals("wrong user name or PIN (401)", err[0]);
        err[0] = null;
        // The same status from an authenticated call made with a stale token is expected to read
        // as "login required", not as a PIN error.
        KaraApi.status(new KaraInstance("x", "X", "linux", server.url(), "stale", true), (r, e) -> err[0] = e);
        waitFor("status", () -> err[0] != null);
        assertEquals("login required (401)", err[0]);

        // A second local server returns two queued replies in order: a 200 HTML page, then a 500
        // HTML page.
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setBody("<html>router</html>"));
        web.enqueue(new MockResponse().setResponseCode(500).setBody("<html>oops</html>"));
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String url = "http://127.0.0.1:" + web.getPort();
        err[0] = null;
        // A 200 reply whose body is HTML is expected to be reported as an address that answered
        // but is not the app's server.
        KaraApi.probe(url, (r, e) -> err[0] = e);
        waitFor("probe", () -> err[0] != null);
        assertEquals("That address answered, but it is not a Kara server.", err[0]);
        err[0] = null;
        // A 500 is expected to surface as just its status code, whatever the body says.
        KaraApi.probe(url, (r, e) -> err[0] = e);
        waitFor("probe", () -> err[0] != null);
        assertEquals("HTTP 500", err[0]);
        web.shutdown();
        String[] bad = new String[2];
        // An address containing a space cannot form a valid URL, yet both calls must still report
        // an error through their callbacks instead of never answering.
        KaraApi.probe("http://my server", (r, e) -> bad[0] = e);
        KaraApi.appAndroidInfo("http://my server", (r, e) -> bad[1] = e);
        waitFor("a malformed address", () -> bad[0] != null && bad[1] != null);
    }

    @Test
    public void aRejectedTokenParksTheLinkAndHelloRestoresPendingApprovals() throws Exception {
        KaraInstance k = signedIn();
        KaraHub hub = KaraHub.get(RuntimeEnvironment.getApplication());
        hub.sync();
        waitFor("link", () -> "connected".equals(hub.state(k.id)));
        // Asking to run a command is expected to make the server hold one pending approval.
        hub.send(k.id, new JSONObject().put("type", "chat").put("text", "run ls"));
        waitFor("approval", () -> hub.pendingCount(k.id) == 1);
        // Reconnecting clears pending approvals at once. The server's hello on the new link is
        // expected to bring the still-open approval back.
        hub.reconnect(k.id);
        assertEquals(0, hub.pendingCount(k.id));
        waitFor("hello", () -> hub.pendingCount(k.id) == 1);

        // With a token the server rejects, the link is expected to settle in auth and the stored
        // token to be wiped to empty.
        store.updateToken(k.id, "stale");
        hub.reconnect(k.id);
        waitFor("auth", () -> "auth".equals(hub.state(k.id)));
        assertEquals("", store.find(k.id).token);
        // A later sync must leave a parked link parked, so the state stays auth.
        hub.sync();
        assertEquals("auth", hub.state(k.id));
    }

    @Test
    public void speechTextIsSplitIntoSentencesAndCleaned() {
        KaraVoiceEngine engine = new KaraVoiceEngine(RuntimeEnvironment.getApplication());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Treats the last TextToSpeech created as the engine's own and fires its init callback
        // with SUCCESS, as the device would.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine.newTurn();
        // The text arrives in pieces that break mid-sentence. The expected chunks show that the
        // point in 3.5 does not end a sentence, that the URL is read as "a link" and the path as
        // "that file", and that the tail is spoken only after flushText.
        engine.feedText("Sure. Here is the weather today. It is version 3.5 and see ");
        engine.feedText("https://example.com/x or /usr/local/bin now");
        engine.flushText();
        waitFor("spoken", () -> shadowOf(tts).getSpokenTextList().size() == 2);
        assertEquals(Arrays.asList("Sure. Here is the weather today.", "It is version 3.5 and see a link or that file now"),
                shadowOf(tts).getSpokenTextList());
        // normalizeWake is expected to drop a leading "Hey" and lower-case the rest.
        assertEquals("jarvis", KaraVoiceEngine.normalizeWake("Hey Jarvis"));
        // A reply that is only a list is expected to give the fixed pointer to the screen, while a
        // [SPOKEN] block is used as the brief on its own.
        assertEquals("Done. Full details are on your screen.", KaraVoiceEngine.toClientBrief("- a\n- b"));
        assertEquals("Short spoken part", KaraVoiceEngine.toClientBrief("[SPOKEN]Short spoken part[/SPOKEN] and more"));
    }
}
