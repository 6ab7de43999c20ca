/*
 * Exercises the chat pane against the local KaraServer: a streamed markdown reply, stopping a
 * turn, losing and regaining the link, a turn that ends while the pane is off the stage, new and
 * past chats, and sending with a chosen agent and attachments. Tests find the input by its
 * "Message" hint and the log as the LinearLayout inside the pane's ScrollView. They wait for the
 * "Send" label to return as the sign that a turn has ended. connected() fills a and pane for the
 * other helpers.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Job 4: chat with the stand-in. */
public class ChatTest extends AppTestBase {

    /** A message whose reply streams for about two seconds. */
    private static final String LONG = String.join(" ", java.util.Collections.nCopies(60, "word"));

    private MainActivity a;
    private ChatPane pane;

    private ChatPane connected() {
        a = startConnected();
        return pane = pane(a);
    }

    /**
     * Package-private so ApprovalTest and PanesTest reuse it; returns the first EditText whose
     * hint starts with "Message", or null when there is none.
     */
    static EditText input(View root) {
        return (EditText) first(root, v -> v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith("Message"));
    }

    /** The chat log: the LinearLayout inside the pane's ScrollView. */
    static LinearLayout log(View root) {
        // If the pane holds no ScrollView, first returns null and this throws a
        // NullPointerException.
        return (LinearLayout) ((ScrollView) first(root, v -> v instanceof ScrollView)).getChildAt(0);
    }

    private void send(String text) {
        input(pane).setText(text);
        click(pane, "Send");
    }

    /**
     * The newest row is the log's last child; this assumes every row is a TextView.
     */
    private TextView lastRow() {
        LinearLayout log = log(pane);
        return (TextView) log.getChildAt(log.getChildCount() - 1);
    }

    @Test
    public void sendStreamsOneMarkdownBubbleAndStopEndsTheNextTurn() {
        connected();
        send("see `ls` at [docs](http://example.com/d)");
        waitFor("reply", () -> shows(pane, "Send"));
        // Two rows, the user's message and one reply bubble, show the stream filled a single row
        // instead of adding one per chunk.
        assertEquals(2, log(pane).getChildCount());
        Spanned reply = (Spanned) lastRow().getText();
        assertTrue(reply.toString().startsWith("Kara stand-in got your message:"));
        // The reply quotes the message, so the backtick code comes back as a monospace
        // TypefaceSpan and the markdown link as a URLSpan carrying its address.
        assertEquals(Typeface.BOLD, reply.getSpans(0, reply.length(), StyleSpan.class)[0].getStyle());
        assertEquals("monospace", reply.getSpans(0, reply.length(), TypefaceSpan.class)[0].getFamily());
        assertEquals("http://example.com/d", reply.getSpans(0, reply.length(), URLSpan.class)[0].getURL());

        // LONG streams for about two seconds, so Stop is still showing when it is clicked right
        // after sending, and the cut turn ends with a "Stopped." row.
        send(LONG);
        click(pane, "Stop");
        waitFor("aborted", () -> shows(pane, "Send"));
        assertEquals("Stopped.", lastRow().getText().toString());
    }

    @Test
    public void aLinkTheServerClosesDropsAtOnceRefusesSendsAndComesBack() {
        connected();
        send(LONG);
        // closeLinks drops the link from the server side in the middle of a streaming reply; the
        // status line then reads offline, retrying.
        server.closeLinks();
        waitFor("offline", () -> shows(pane, "○ offline"));
        assertEquals("○ offline, retrying", ((TextView) find(pane, "○ offline", true)).getText().toString());
        // While offline, Send adds a notice row and leaves the typed text in the input.
        send("still there?");
        assertEquals("Not connected to Linux Server yet.", lastRow().getText().toString());
        assertEquals("still there?", input(pane).getText().toString());
        waitFor("reconnect", () -> shows(pane, "● connected as kara"));
        server.closeLinks();
        waitFor("offline again", () -> shows(pane, "○ offline"));
        // After closeAll, five seconds of looper time let any scheduled retry come due; the state
        // must still settle at "idle" and not reconnect.
        KaraHub.get(a).closeAll();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("idle", KaraHub.get(a).state(pane.instanceId));
    }

    @Test
    public void aTurnThatStreamsOffTheStageIsThereWhenThePaneComesBack() {
        windowsPcAtStandIn();
        connected();
        send(LONG);
        // Switching to the Windows PC tab takes the Linux pane off the stage, but its turn keeps
        // streaming; isBusy turning false shows that the turn ended while off screen.
        click(a.findViewById(R.id.instanceTabs), "🔑 Windows PC");
        assertFalse(pane.isAttachedToWindow());
        waitFor("the turn to end off the stage", () -> !pane.isBusy());
        click(a.findViewById(R.id.instanceTabs), "● Linux Server");
        assertTrue(shows(pane, "Send"));
        // The same pane object, back on the stage, shows the finished reply and Send again.
        assertTrue(lastRow().getText().toString().startsWith("Kara stand-in got your message:"));
    }

    @Test
    public void newChatAndPastChats() {
        connected();
        send("first question");
        waitFor("reply", () -> shows(pane, "Send"));
        // "＋" starts a new chat, leaving only its greeting row.
        click(pane, "＋");
        assertEquals(1, log(pane).getChildCount());
        assertEquals("New chat with Linux Server.", lastRow().getText().toString());
        click(pane, "☰");
        // "☰" fetches past chats from the server, and the list dialog appears only when they
        // arrive, hence the wait.
        waitFor("chats", () -> dialog("Linux Server · chats") != null);
        AlertDialog list = dialog("Linux Server · chats");
        assertEquals("first question", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        // Choosing the first past chat reloads its two rows: the question and a reply that ends
        // with it.
        waitFor("history", () -> log(pane).getChildCount() == 2);
        assertEquals("first question", ((TextView) log(pane).getChildAt(0)).getText().toString());
        assertTrue(lastRow().getText().toString().endsWith("first question"));
    }

    @Test
    public void aChosenAgentAndAnAttachmentGoWithTheNextMessage() throws Exception {
        connected();
        JSONObject[] seeded = new JSONObject[1];
        // seed_roster, sent straight through KaraApi.crewAction, fills the server's roster, so the
        // agent picker lists Scout second.
        KaraApi.crewAction(store.find("linux-server"), new JSONObject().put("action", "seed_roster"), (r, e) -> seeded[0] = r);
        waitFor("roster", () -> seeded[0] != null);
        click(pane, "🤖 Kara ▾");
        waitFor("agents", () -> dialog("Talk to agent") != null);
        AlertDialog agents = dialog("Talk to agent");
        assertEquals("🔎 Scout — Finds and reads sources", shadowOf(agents).getItems()[1].toString());
        shadowOf(agents).clickOnItem(1);
        assertTrue(shows(pane, "🤖 Scout ▾"));

        File f = new File(a.getCacheDir(), "notes.txt");
        Files.write(f.toPath(), "twelve bytes".getBytes());
        // The same file is attached twice; each time the picker intent is answered with a file
        // URI, and the pane uploads the file and adds an "📎 attachment ✕" chip.
        for (int i = 0; i < 2; i++) {
            click(pane, "📎");
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
            waitFor("upload", () -> shows(pane, "📎 attachment ✕") && log(pane).getChildCount() > 0);
        }
        // The two uploads end as two chips in one row; clicking one removes it, so a single
        // attachment goes with the message.
        waitFor("two chips", () -> ((ViewGroup) find(pane, "📎 attachment ✕", false).getParent()).getChildCount() == 2);
        click(pane, "📎 attachment ✕");
        send("read this");
        waitFor("reply", () -> shows(pane, "Send") && lastRow().getText().toString().contains("attachment"));
        String reply = lastRow().getText().toString();
        assertTrue(reply, reply.startsWith("Kara stand-in as agent Scout got your message:"));
        // The 12 is the length of "twelve bytes"; with no further attachment line after it,
        // exactly one attachment was sent.
        assertTrue(reply, reply.endsWith("attachment (12 bytes)"));
        assertFalse(reply, reply.contains("attachment (12 bytes)\n"));
        assertFalse(shows(pane, "📎 attachment ✕"));
    }

    @Test
    public void sendingWhileNotConnectedSaysSoAndKeepsTheText() throws Exception {
        signedIn();
        // Shutting the server down before start() makes the first link attempt fail, so the state
        // reaches "offline" without ever connecting.
        server.shutdown();
        a = start();
        pane = pane(a);
        waitFor("offline", () -> "offline".equals(KaraHub.get(a).state("linux-server")));
        input(pane).setText("hello?");
        click(pane, "Send");
        assertEquals("Not connected to Linux Server yet.", lastRow().getText().toString());
        assertEquals("hello?", input(pane).getText().toString());
    }
}
