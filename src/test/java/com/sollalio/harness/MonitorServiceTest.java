/*
 * Tests KaraMonitorService, which MainActivity starts, and the notifications it posts from KaraHub
 * events: an ongoing summary under id 1001, plus approval, worker, notice and error notifications
 * while the activity is stopped. startAppAndService builds the service from the intent
 * MainActivity sent and waits for the hub link. It returns the controller so that tests can move
 * the activity through pause, stop and resume. Notifications are matched by their EXTRA_TITLE
 * through titles() and titled().
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 13: KaraMonitorService as MainActivity starts it, and its notifications. */
public class MonitorServiceTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private KaraMonitorService service;
    private KaraHub hub;

    /** Starts MainActivity, then the service from the intent it started. */
    private ActivityController<MainActivity> startAppAndService() {
        start();
        // Robolectric records startService calls without running them, so the service is created
        // and started by hand from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KaraMonitorService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(KaraMonitorService.class, started).create().startCommand(0, 1).get();
        hub = KaraHub.get(app);
        waitFor("link", () -> "connected".equals(hub.state("linux-server")));
        return controller;
    }

    private static NotificationManager nm() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

    private static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm()).getAllNotifications()) out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }

    /**
     * Returns the first notification with exactly this title, or null; more than one may share a
     * title.
     */
    private static Notification titled(String title) {
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /**
     * Sends through the hub instead of the pane, since the pane is off screen once the activity is
     * stopped.
     */
    private void chat(String text) throws Exception {
        hub.send("linux-server", new JSONObject().put("type", "chat").put("text", text));
    }

    @Test
    public void runsInTheForegroundWithTheOngoingSummary() {
        windowsPcAtStandIn();
        signedIn();
        startAppAndService();
        // The summary shows each instance with its state: ✓ for the linked instance and "(sign
        // in)" for the one without a token.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        waitFor("summary", () -> "Linux Server ✓ · Windows PC (sign in)".equals(
                shadowOf(nm()).getNotification(1001).extras.getString(Notification.EXTRA_TEXT)));
        assertTrue((shadowOf(nm()).getNotification(1001).flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void eventsWhileTheAppIsInTheBackgroundPostNotifications() throws Exception {
        signedIn();
        // Pausing and stopping the activity puts the app in the background, which is when events
        // turn into notifications.
        startAppAndService().pause().stop();
        chat("run ls");
        waitFor("approval", () -> titled("Linux Server needs your OK: shell") != null);
        Notification ask = titled("Linux Server needs your OK: shell");
        assertEquals("Allow", ask.actions[0].title.toString());
        assertEquals("Deny", ask.actions[1].title.toString());
        chat("run buy a boat");
        // Waiting on the hub's count first makes sure the second request has arrived before
        // notifications are counted; the risky one carries a single Deny action.
        waitFor("risky approval", () -> hub.pendingCount("linux-server") == 2);
        waitFor("two approvals", () -> titles().stream().filter(t -> t.startsWith("Linux Server needs")).count() == 2);
        assertTrue(shadowOf(nm()).getAllNotifications().stream().anyMatch(
                n -> n.actions != null && n.actions.length == 1 && "Deny".contentEquals(n.actions[0].title)));

        // "worker ..." makes the server report a worker result, and push sends a notice and an
        // error unasked, each getting its own notification.
        chat("worker tidy the vault");
        waitFor("worker report", () -> titled("Linux Server: worker done") != null);
        server.push(new JSONObject().put("type", "notify").put("text", "Backup finished"));
        server.push(new JSONObject().put("type", "error").put("sessionId", "s1").put("message", "Disk full"));
        waitFor("notice and error", () -> titled("Linux Server") != null && titled("Linux Server: error") != null);

        String id = hub.pending("linux-server").get(0).optString("id");
        hub.answerApproval("linux-server", id, "deny");
        // Before the deny, six are active: the summary, two approvals, the worker report, the
        // notice and the error. Denying one cancels its notification, which leaves five.
        waitFor("cleared", () -> nm().getActiveNotifications().length == 5 && titles().stream().filter(t -> t.startsWith("Linux Server needs")).count() == 1);
    }

    @Test
    public void whileThePaneIsOnScreenAgainOnlyTheClearingHappens() throws Exception {
        signedIn();
        // Restart and resume put the pane back on screen, so the approval and the notice show only
        // in the app and the notification count stays the same.
        MainActivity a = startAppAndService().pause().stop().restart().resume().get();
        int before = shadowOf(nm()).size();
        chat("run ls");
        waitFor("approval", () -> hub.pendingCount("linux-server") == 1);
        server.push(new JSONObject().put("type", "notify").put("text", "Backup finished"));
        waitFor("notice", () -> shows(a.findViewById(R.id.stageContainer), "🔔 Backup finished"));
        assertEquals(before, shadowOf(nm()).size());
        assertNull(titled("Linux Server needs your OK: shell"));
    }

    @Test
    public void allowFromTheNotificationAnswersAndATapOpensThatInstance() throws Exception {
        signedIn();
        startAppAndService().pause().stop();
        chat("run ls");
        waitFor("approval", () -> titled("Linux Server needs your OK: shell") != null);
        // actions[0] is Allow; sending its PendingIntent answers through the hub, which clears
        // both the notification and the pending count.
        titled("Linux Server needs your OK: shell").actions[0].actionIntent.send();
        waitFor("answered", () -> titled("Linux Server needs your OK: shell") == null && hub.pendingCount("linux-server") == 0);

        chat("run pwd");
        waitFor("approval", () -> titled("Linux Server needs your OK: shell") != null);
        Notification ask = titled("Linux Server needs your OK: shell");
        // With the link closed, Deny cannot be delivered: a toast says so, the notification stays,
        // and the app is opened on that instance to answer there.
        hub.close("linux-server");
        ask.actions[1].actionIntent.send();
        waitFor("refused", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Kara isn't connected; answer it in the app.", ShadowToast.getTextOfLatestToast());
        assertNotNull(titled("Linux Server needs your OK: shell"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("linux-server", open.getStringExtra(KaraMonitorService.EXTRA_INSTANCE_ID));

        // Split mode and another active instance are set first, so the tap is seen to override
        // both: its intent opens MainActivity on linux-server with split mode off.
        store.setSplitMode(true);
        store.setActiveId("windows-pc");
        Intent tap = shadowOf(ask.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("linux-server", store.getActiveId());
        assertFalse(store.isSplitMode());
    }
}
