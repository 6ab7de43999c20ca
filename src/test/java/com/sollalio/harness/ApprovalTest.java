/*
 * Drives shell-tool approvals through the chat pane against the local KaraServer that AppTestBase
 * starts. A "run <command>" message makes the server ask for an OK, which shows as a card in the
 * pane and as a pending count after the instance's label on the strip. Each test calls connected()
 * first, so a and pane hold a signed-in, linked activity before any run.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 5: approvals in the chat pane, with the pending count on the strip. */
public class ApprovalTest extends AppTestBase {

    private MainActivity a;
    private ChatPane pane;

    /**
     * The "run " prefix is what makes the server's reply ask for a shell approval instead of
     * answering with plain text.
     */
    private void run(String command) {
        ChatTest.input(pane).setText("run " + command);
        click(pane, "Send");
    }

    /**
     * Must come before run(), since run() types into the pane that this sets.
     */
    private void connected() {
        a = startConnected();
        pane = pane(a);
    }

    @Test
    public void allowShowsTheCardAndCountThenRunsTheTool() {
        connected();
        run("ls");
        waitFor("card", () -> shows(pane, "Kara needs your OK: shell"));
        assertTrue(shows(a.findViewById(R.id.instanceTabs), "● Linux Server (1)"));
        assertTrue(shows(pane, "Deny") && shows(pane, "Always"));
        click(pane, "Allow");
        assertFalse(shows(pane, "Kara needs your OK"));
        assertTrue(shows(a.findViewById(R.id.instanceTabs), "● Linux Server"));
        assertFalse(shows(a.findViewById(R.id.instanceTabs), "● Linux Server (1)"));
        waitFor("tool run", () -> shows(pane, "✓ shell  ls  (") && shows(pane, "Send"));
    }

    @Test
    public void moneyHidesAlwaysDenyStopsTheToolAndAlwaysLetsTheNextRunThrough() {
        connected();
        run("buy a boat");
        waitFor("card", () -> shows(pane, "Kara needs your OK: shell"));
        assertTrue(shows(pane, "money"));
        assertFalse(shows(pane, "Always"));
        click(pane, "Deny");
        waitFor("denied", () -> shows(pane, "⛔ shell: you denied it") && shows(pane, "Send"));

        run("pwd");
        waitFor("card", () -> shows(pane, "Kara needs your OK: shell"));
        click(pane, "Always");
        waitFor("tool run", () -> shows(pane, "✓ shell  pwd  (") && shows(pane, "Send"));
        // Once Always was chosen for shell, this run shows its result with no card, and the
        // pending count stays at 0.
        run("date");
        waitFor("unasked run", () -> shows(pane, "✓ shell  date  (") && shows(pane, "Send"));
        assertEquals(0, KaraHub.get(a).pendingCount("linux-server"));
    }
}
