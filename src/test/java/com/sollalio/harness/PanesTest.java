/*
 * Tests the Crew, Brain and Desk tabs against a signed-in, linked instance. tab() presses a
 * bottom-bar button by its tag and returns the first child of otherTab, the view that tab put
 * there. chatInput() checks that the chat tab is showing again and reads the pane's message field,
 * which is where each tab's ask actions leave their text.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7 to 9: the Crew, Brain and Desk tabs on the signed-in stand-in. */
public class PanesTest extends AppTestBase {

    private MainActivity a;

    /**
     * Tab data arrives asynchronously, so callers keep the returned view and poll it with waitFor.
     */
    private View tab(String id) {
        a.findViewById(R.id.bottomNav).findViewWithTag(id).performClick();
        return ((ViewGroup) a.findViewById(R.id.otherTab)).getChildAt(0);
    }

    private String chatInput() {
        ChatPane pane = pane(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.chatTab).getVisibility());
        return ChatTest.input(pane).getText().toString();
    }

    @Test
    public void crewSeedsAssignsAndAsksInChat() {
        a = startConnected();
        View crew = tab("crew");
        waitFor("empty crew", () -> shows(crew, "No specialist agents yet."));
        // The crew starts empty; "⚡ Core" seeds a three-agent roster, with Scout idle and showing
        // its description.
        click(crew, "⚡ Core");
        waitFor("roster", () -> shows(crew, "🔎  Scout"));
        assertTrue(shows(crew, "3 agents · 0 missions · Linux Server"));
        assertTrue(shows(crew, "○ idle") && shows(crew, "Finds and reads sources"));

        // The dialog title shows the task goes to Scout; afterwards the card shows the task, the
        // working state and who assigned it.
        click(crew, "⚡ Assign Task");
        AlertDialog task = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Task for Scout", shadowOf(task).getTitle().toString());
        EditText what = (EditText) ((ViewGroup) shadowOf(task).getView()).getChildAt(0);
        what.setText("find the garden notes");
        press(task, AlertDialog.BUTTON_POSITIVE);
        waitFor("working", () -> shows(crew, "Now: find the garden notes"));
        assertTrue(shows(crew, "● working"));
        assertTrue(shows(crew, "kara → Scout"));

        click(crew, "💬 Ask in Chat");
        // Ask in Chat switches back to Chat with "@Scout " typed in, the trailing space ready for
        // the message.
        assertEquals("@Scout ", chatInput());

        // With the token cleared, a freshly opened Crew tab shows the sign-in hint instead of the
        // roster.
        store.updateToken("linux-server", "");
        assertTrue(shows(tab("crew"), "Sign in to a Kara instance in Chat first."));
        assertFalse(shows(tab("crew"), "🔎  Scout"));
    }

    @Test
    public void brainListsFiltersOpensAndAsksKara() {
        a = startConnected();
        View brain = tab("brain");
        waitFor("notes", () -> shows(brain, "3 notes indexed · Linux Server"));
        assertTrue(shows(brain, "✦ Garden plan") && shows(brain, "✦ Welcome to the vault") && shows(brain, "✦ reading"));
        // The search field is the tab's second child; "projects" keeps Garden plan and reading
        // though neither title contains it, so the filter matches more than the shown title.
        EditText search = (EditText) ((ViewGroup) brain).getChildAt(1);
        search.setText("projects");
        assertTrue(shows(brain, "✦ Garden plan") && shows(brain, "✦ reading"));
        assertFalse(shows(brain, "✦ Welcome"));
        search.setText("zzz");
        assertTrue(shows(brain, "No notes match \"zzz\"."));
        search.setText("garden");
        click(brain, "✦ Garden plan");
        waitFor("note", () -> dialog("Garden plan") != null);
        AlertDialog note = dialog("Garden plan");
        TextView body = (TextView) ((ViewGroup) shadowOf(note).getView()).getChildAt(0);
        assertTrue(body.getText().toString().contains("• Plant tomatoes in May"));
        // The note dialog's positive button puts a prompt naming the note's path into the chat
        // input.
        press(note, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Summarize and act on my Second Brain note `projects/garden.md`: ", chatInput());
    }

    @Test
    public void deskShowsMetricsApprovalsScreenControlAndWorkflows() {
        a = startConnected();
        ChatPane pane = pane(a);
        // Running uptime first leaves one approval pending, so the desk lists it under the ⚠ mark
        // with its command.
        ChatTest.input(pane).setText("run uptime");
        click(pane, "Send");
        waitFor("approval", () -> KaraHub.get(a).pendingCount("linux-server") == 1);
        View desk = tab("desk");
        waitFor("status", () -> shows(desk, "Linux Server · vstand-in · connected"));
        assertTrue(shows(desk, "Tools Ready") && shows(desk, "Skills"));
        assertTrue(shows(desk, "⚠ shell") && shows(desk, "Run `uptime` on this host"));
        // The screen section reports ready, then loads a snapshot as a BitmapDrawable into the
        // first ImageView.
        waitFor("screen", () -> shows(desk, "● Screen ready (watching)"));
        ImageView preview = (ImageView) first(desk, v -> v instanceof ImageView);
        waitFor("snapshot", () -> preview.getDrawable() instanceof BitmapDrawable);

        // Allow on the desk answers the same approval the chat created, leaving the all-clear
        // line.
        click(desk, "Allow");
        waitFor("answered", () -> shows(desk, "All clear — nothing waiting for approval."));
        // The control labels swap only after the server answers, hence a wait after each click.
        click(desk, "Take Control");
        waitFor("control", () -> shows(desk, "🎮 Controlled by kara") && shows(desk, "Release Control"));
        click(desk, "Release Control");
        waitFor("released", () -> shows(desk, "● Screen ready (watching)") && shows(desk, "Take Control"));

        waitFor("workflows", () -> shows(desk, "▸ Disk check"));
        // Interactive Screen opens WebPanelActivity for this instance, while a workflow entry puts
        // its command into the chat input.
        click(desk, "Interactive Screen ↗");
        Intent panel = shadowOf(a).getNextStartedActivity();
        assertEquals(WebPanelActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals("linux-server", panel.getStringExtra(WebPanelActivity.EXTRA_ID));
        click(desk, "▸ Disk check");
        assertEquals("run df -h", chatInput());
    }
}
