/*
 * Runs as a foreground service that registers with the shared KaraHub, asks it to sync on creation
 * and on every start command, and turns server events into alert notifications. Connection-state
 * changes rebuild an ongoing summary that is posted under the foreground notification's id, so it
 * is replaced in place. Approval requests become notifications whose Allow and Deny buttons fire
 * broadcasts to AnswerReceiver. AnswerReceiver forwards the answer through KaraHub and then
 * cancels the notification by the same derived id that was used to post it, and an approval_result
 * event cancels it the same way.
 */
package com.sollalio.harness;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that keeps the {@link KaraHub} connections synced and
 * turns server events into notifications. A low-importance summary
 * notification shows the state of each enabled instance.
 */
public class KaraMonitorService extends Service implements KaraHub.Listener {

    /**
     * CH_SERVICE carries only the ongoing summary, and CH_ALERTS carries every event and approval
     * notification; both exist before the first notify because onCreate calls createChannels
     * first.
     */
    private static final String CH_SERVICE = "kara_service";
    private static final String CH_ALERTS = "kara_alerts";
    /**
     * startForeground and refreshSummary both use this id, so each refresh replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int FG_ID = 1001;

    /**
     * onStartCommand never checks this action, so any start command re-syncs; the EXTRA_ keys are
     * written by answerIntent and openIntent and read back by AnswerReceiver.
     */
    public static final String ACTION_RELOAD = "com.sollalio.harness.RELOAD_MONITORS";
    public static final String ACTION_ANSWER = "com.sollalio.harness.ANSWER_APPROVAL";
    public static final String EXTRA_INSTANCE_ID = "instance_id";
    public static final String EXTRA_APPROVAL_ID = "approval_id";
    public static final String EXTRA_ANSWER = "answer";

    /** Start (or poke) the service so it re-reads the instance list. */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, KaraMonitorService.class).setAction(ACTION_RELOAD);
        try {
            // If the service is already running, this delivers another onStartCommand instead of
            // creating a second instance; any exception is swallowed, so a refused start fails
            // silently.
            ctx.startForegroundService(i);
        } catch (Exception ignored) {
        }
    }

    private KaraHub hub;
    private InstanceStore store;

    @Override
    public void onCreate() {
        super.onCreate();
        // store and hub must be set before summary() runs just below, because it reads both.
        store = new InstanceStore(this);
        hub = KaraHub.get(this);
        createChannels();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_ID, summary(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FG_ID, summary());
        }
        // The listener is registered before sync so that state changes caused by that sync reach
        // onState.
        hub.addListener(this);
        hub.sync();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including the pokes from start(), re-syncs and rebuilds the summary;
        // START_STICKY asks the system to recreate the service after it is killed.
        hub.sync();
        refreshSummary();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        hub.removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onState(String instanceId, String state) {
        // The state argument is ignored; summary() re-reads hub.state for every instance.
        refreshSummary();
    }

    @Override
    public void onEvent(String instanceId, JSONObject ev) {
        // Events for instances that are no longer in the store are dropped.
        KaraInstance inst = store.find(instanceId);
        if (inst == null) return;
        String type = ev.optString("type");
        NotificationManager nm = getSystemService(NotificationManager.class);

        // This check comes before the visibility check, so a resolved approval is cleared from the
        // shade even while its instance is on screen.
        if ("approval_result".equals(type) && nm != null) {
            nm.cancel(approvalNotifId(instanceId, ev.optString("id")));
            return;
        }
        // No point notifying the user about an instance they're already watching.
        if (hub.isVisible(instanceId)) return;

        // worker_done titles read "name: worker <status>", with status defaulting to "done";
        // notify falls back from text to message and posts nothing when both are empty; error
        // posts only when the event has sessionId; other types are ignored.
        if ("approval_request".equals(type)) {
            postApproval(inst, ev);
        } else if ("worker_done".equals(type)) {
            post(inst, inst.name + ": worker " + ev.optString("status", "done"),
                    ev.optString("title", "A worker finished"));
        } else if ("notify".equals(type)) {
            String text = ev.optString("text", ev.optString("message", ""));
            if (!text.isEmpty()) post(inst, inst.name, text);
        } else if ("error".equals(type) && ev.has("sessionId")) {
            post(inst, inst.name + ": error",
                    ev.optString("message", "Something went wrong"));
        }
    }

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // IMPORTANCE_MIN keeps the ongoing summary quiet, while alerts use IMPORTANCE_HIGH;
        // creating a channel that already exists again keeps the user's chosen importance.
        NotificationChannel quiet = new NotificationChannel(CH_SERVICE,
                "Kara connections", NotificationManager.IMPORTANCE_MIN);
        quiet.setDescription("Keeps your Kara instances connected");
        nm.createNotificationChannel(quiet);
        NotificationChannel alerts = new NotificationChannel(CH_ALERTS,
                "Kara approvals and alerts", NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("Approvals, worker reports and notices from every Kara instance");
        nm.createNotificationChannel(alerts);
    }

    private PendingIntent openIntent(String instanceId) {
        Intent i = new Intent(this, MainActivity.class)
                .putExtra(EXTRA_INSTANCE_ID, instanceId)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is derived from the instance id, so each instance gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras when it is rebuilt.
        return PendingIntent.getActivity(this, instanceId.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder builder(String channel) {
        return new Notification.Builder(this, channel);
    }

    private void post(KaraInstance inst, String title, String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        Notification n = builder(CH_ALERTS)
                .setSmallIcon(R.drawable.ic_kara_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openIntent(inst.id))
                .build();
        // The id comes from instance, title and text, so an identical repeat replaces the earlier
        // notification while different messages stack as separate ones.
        nm.notify((inst.id + title + text).hashCode(), n);
    }

    private void postApproval(KaraInstance inst, JSONObject ev) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        String approvalId = ev.optString("id");
        String summary = ev.optString("summary", "Kara needs your OK");
        Notification.Builder b = builder(CH_ALERTS)
                .setSmallIcon(R.drawable.ic_kara_icon)
                .setContentTitle(inst.name + " needs your OK: " + ev.optString("tool", "action"))
                .setContentText(summary)
                .setStyle(new Notification.BigTextStyle().bigText(summary))
                .setAutoCancel(true)
                .setContentIntent(openIntent(inst.id));
        // On a secure lock screen only the public version is shown, so the tool and the summary
        // stay hidden until the device is unlocked.
        b.setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(builder(CH_ALERTS)
                        .setSmallIcon(R.drawable.ic_kara_icon)
                        .setContentTitle(inst.name + " needs your OK")
                        .setContentText("Unlock to see what Kara wants to do")
                        .build());
        // Only a request without risks gets an inline "Allow"; anything else
        // must be opened in the app so the risks are reviewed first.
        JSONArray risks = ev.optJSONArray("risks");
        // For example, risks of length 1 yields only a Deny button, and a missing or empty array
        // yields Allow and Deny.
        boolean inlineAllow = risks == null || risks.length() == 0;
        if (inlineAllow) {
            b.addAction(action("Allow", answerIntent(inst.id, approvalId, "allow")));
        }
        // "Deny" is always offered.
        b.addAction(action("Deny", answerIntent(inst.id, approvalId, "deny")));
        // Posting under approvalNotifId lets approval_result and AnswerReceiver cancel this
        // notification from the ids alone, without keeping any state.
        nm.notify(approvalNotifId(inst.id, approvalId), b.build());
    }

    /**
     * On Android 12+ an approval action must not be actionable from the shade
     * alone: require the user to authenticate first.
     */
    private static Notification.Action action(String label, PendingIntent pi) {
        Notification.Action.Builder a = new Notification.Action.Builder(null, label, pi);
        // On API 31 and above, tapping the button first requires the device to be unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) a.setAuthenticationRequired(true);
        return a.build();
    }

    private PendingIntent answerIntent(String instanceId, String approvalId, String answer) {
        Intent i = new Intent(this, AnswerReceiver.class)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_INSTANCE_ID, instanceId)
                .putExtra(EXTRA_APPROVAL_ID, approvalId)
                .putExtra(EXTRA_ANSWER, answer);
        // Intents that differ only in extras count as equal, so the answer is part of the request
        // code; otherwise Deny would overwrite Allow's extras through FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(this, (instanceId + approvalId + answer).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static int approvalNotifId(String instanceId, String approvalId) {
        // The id is deterministic and package-private, so the service and AnswerReceiver compute
        // the same value for the same instance and approval.
        return ("ap" + instanceId + approvalId).hashCode();
    }

    private Notification summary() {
        StringBuilder sb = new StringBuilder();
        for (KaraInstance i : store.list()) {
            // Disabled instances and those without a URL are skipped, and the separator goes only
            // between entries: for example, A connected and B connecting gives "A ✓ · B …". Any
            // other state, including null, shows " ○".
            if (!i.enabled || !i.hasUrl()) continue;
            String s = hub.state(i.id);
            if (sb.length() > 0) sb.append(" · ");
            sb.append(i.name)
                    .append("connected".equals(s) ? " ✓"
                            : "connecting".equals(s) ? " …"
                            : "auth".equals(s) ? " (sign in)" : " ○");
        }
        return builder(CH_SERVICE)
                .setSmallIcon(R.drawable.ic_kara_icon)
                .setContentTitle("Kara")
                .setContentText(sb.length() > 0 ? sb.toString() : "Tap to add your Kara instances")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void refreshSummary() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Re-notifying FG_ID updates the foreground notification in place.
        if (nm != null) nm.notify(FG_ID, summary());
    }

    /** Sends an inline approval answer; falls back to opening the app. */
    public static class AnswerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String instanceId = intent.getStringExtra(EXTRA_INSTANCE_ID);
            String id = intent.getStringExtra(EXTRA_APPROVAL_ID);
            String answer = intent.getStringExtra(EXTRA_ANSWER);
            // When extras are missing or the answer is neither allow nor deny, nothing happens and
            // the notification stays.
            if (instanceId == null || id == null
                    || (!"allow".equals(answer) && !"deny".equals(answer))) return;
            boolean sent = KaraHub.get(ctx).answerApproval(instanceId, id, answer);
            if (!sent) {
                // Not delivered: open the app so the user answers there.
                Intent open = new Intent(ctx, MainActivity.class)
                        .putExtra(EXTRA_INSTANCE_ID, instanceId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Starting an activity from a receiver needs FLAG_ACTIVITY_NEW_TASK; a failed
                    // launch is swallowed, and the toast is shown either way.
                    ctx.startActivity(open);
                } catch (Exception ignored) {
                }
                Toast.makeText(ctx, "Kara isn't connected; answer it in the app.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The notification is cancelled only after a successful send, so an undelivered
            // approval stays in the shade.
            if (nm != null) nm.cancel(approvalNotifId(instanceId, id));
        }
    }
}
