/*
 * Builds a scrollable dashboard for the host returned by Host.activeInstance(): a header with a
 * summary line and refresh button, then metric tiles, approval cards, a live-screen preview with
 * control buttons, and workflow cards. The constructor only lays out empty containers, and
 * refresh() fills them. It draws pending approvals from KaraHub and starts separate KaraApi
 * requests for status, screen state, a snapshot and the profile, each callback rewriting only its
 * own section. Answering an approval or toggling control calls refresh() again, and the
 * holdingControl flag is shared between the screen-state callback and toggleControl().
 */
package com.sollalio.harness;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Command Desk:
 *   • Approve / Deny cards for pending host actions
 *   • Quick workflow actions from the host profile
 *   • Live screen & desktop control (take control, snapshot)
 *   • Agent metrics
 */
public class DeskPane extends LinearLayout {

    /**
     * Callbacks the pane needs from its owner: the instance to show, a way to pass a prompt to
     * chat, notice that an approval was answered, and opening the full-screen view.
     */
    public interface Host {
        KaraInstance activeInstance();
        void askInChat(String prompt);
        void onApprovalAnswered();
        /** Open the full-screen interactive live desktop view for this instance. */
        void openFullScreen(KaraInstance instance);
    }

    private final Host host;
    private final KaraHub hub;
    private final TextView summary;
    private final LinearLayout metricsRow;
    private final LinearLayout approvalsBox;
    private final LinearLayout workflowsBox;
    private final TextView screenStatus;
    private final ImageView screenPreview;
    private final Button btnTakeControl;
    /**
     * Last known control state for the active instance, set by the screen-state response and by
     * toggleControl(); it decides whether the next toggle asks for or releases control.
     */
    private boolean holdingControl;

    /**
     * Builds the fixed layout only; the metrics row, approvals and workflows stay empty until
     * refresh() runs.
     */
    public DeskPane(Context c, Host h) {
        super(c);
        this.host = h;
        this.hub = KaraHub.get(c);
        setOrientation(VERTICAL);
        setBackgroundColor(c(R.color.kara_bg));

        // header strip
        LinearLayout head = new LinearLayout(c);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(10), dp(10), dp(10));
        head.setBackgroundColor(c(R.color.kara_surface));

        LinearLayout titles = new LinearLayout(c);
        titles.setOrientation(VERTICAL);
        TextView title = text(c, "Command Desk", 17, c(R.color.kara_text));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        summary = text(c, "Live status, approvals & desktop monitor", 12, c(R.color.kara_muted));
        titles.addView(title);
        titles.addView(summary);
        // Zero width with weight 1 lets the title column take all the space left beside the
        // refresh button.
        head.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button refresh = pillBtn(c, "↻ Refresh", R.color.kara_surface2, R.color.kara_text);
        refresh.setOnClickListener(v -> refresh());
        head.addView(refresh);
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(c);
        sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(12), dp(10), dp(12), dp(24));

        metricsRow = new LinearLayout(c);
        metricsRow.setOrientation(HORIZONTAL);
        body.addView(metricsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        body.addView(secLabel(c, "APPROVALS WAITING FOR YOU", R.color.kara_accent));
        approvalsBox = new LinearLayout(c);
        approvalsBox.setOrientation(VERTICAL);
        body.addView(approvalsBox);

        // live screen & desktop control section
        body.addView(secLabel(c, "LIVE SCREEN & DESKTOP CONTROL", R.color.kara_live));
        LinearLayout desk = new LinearLayout(c);
        desk.setOrientation(VERTICAL);
        desk.setPadding(dp(12), dp(10), dp(12), dp(12));
        desk.setBackground(round(c(R.color.kara_surface), c(R.color.kara_surface2)));

        screenStatus = text(c, "Checking live desktop feed…", 12.5f, c(R.color.kara_muted));
        desk.addView(screenStatus);

        // Live screen preview — a scaled snapshot you can tap to refresh.
        screenPreview = new ImageView(c);
        screenPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        screenPreview.setBackgroundColor(Color.parseColor("#080a0e"));
        screenPreview.setContentDescription("Live desktop preview — tap to refresh");
        screenPreview.setOnClickListener(v -> {
            KaraInstance inst = host.activeInstance();
            // Same readiness check as refresh(): without a URL and a non-empty token no request is
            // made and the tap is silently ignored.
            if (inst == null || !inst.hasUrl() || inst.token == null || inst.token.isEmpty()) return;
            screenStatus.setText("Refreshing snapshot…");
            KaraApi.screenSnapshot(inst, (bmp, err) -> {
                // On failure the status shows the error text, or a fixed message when the callback
                // gives neither a bitmap nor an error.
                if (bmp != null) { screenPreview.setImageBitmap(bmp); screenStatus.setText("● Snapshot updated"); }
                else screenStatus.setText(err == null ? "No live frame" : err);
            });
        });
        // Fixed 190dp preview height; FIT_CENTER scales the snapshot to fit inside it without
        // cropping.
        LayoutParams previewLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(190));
        previewLp.topMargin = dp(8); previewLp.bottomMargin = dp(10);
        desk.addView(screenPreview, previewLp);

        LinearLayout deskRow = new LinearLayout(c);
        deskRow.setOrientation(HORIZONTAL);
        btnTakeControl = pillBtn(c, "Take Control", R.color.kara_surface2, R.color.kara_live);
        btnTakeControl.setOnClickListener(v -> toggleControl());
        deskRow.addView(btnTakeControl);
        // A textRes of 0 makes pillBtn skip its text colour, so the colour is set on the next line
        // instead.
        Button openScreen = pillBtn(c, "Interactive Screen ↗", R.color.kara_accent, 0);
        openScreen.setTextColor(Color.parseColor("#1b1303"));
        openScreen.setOnClickListener(v -> {
            KaraInstance inst = host.activeInstance();
            // Opens the full-screen view even when the instance has no URL or token; only a null
            // instance is skipped.
            if (inst != null) host.openFullScreen(inst);
        });
        LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36));
        p2.setMarginStart(dp(8));
        deskRow.addView(openScreen, p2);
        desk.addView(deskRow);
        body.addView(desk);

        body.addView(secLabel(c, "QUICK WORKFLOWS", R.color.kara_ok));
        workflowsBox = new LinearLayout(c);
        workflowsBox.setOrientation(VERTICAL);
        body.addView(workflowsBox);

        sv.addView(body);
        // Zero height with weight 1 makes the scroll area fill whatever height remains below the
        // header.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * With no instance, URL or token, the summary asks for sign-in and no section is touched, so
     * earlier content stays on screen. Otherwise approvals render at once from local hub data, and
     * four independent requests start; their callbacks may finish in any order and each writes
     * only its own views.
     */
    public void refresh() {
        KaraInstance inst = host.activeInstance();
        if (inst == null || !inst.hasUrl() || inst.token == null || inst.token.isEmpty()) {
            summary.setText("Sign in in Chat first.");
            return;
        }
        summary.setText("Syncing " + inst.name + "…");
        renderApprovals(inst);
        KaraApi.status(inst, (st, err) -> {
            // Any error or missing body marks the summary offline and leaves the metric tiles as
            // they were.
            if (err != null || st == null) { summary.setText("Offline: " + (err == null ? "error" : err)); return; }
            JSONArray tools = st.optJSONArray("tools");
            // A missing tools array counts as zero; a tools array with three entries gives a Tools
            // Ready tile of 3.
            int toolCount = tools != null ? tools.length() : 0;
            int skills = st.optInt("skills", 0);
            String ver = st.optString("version", "—");
            // The pending count comes from KaraHub, not from the status response, so the Approvals
            // tile matches the cards drawn by renderApprovals.
            summary.setText(inst.name + " · v" + ver + " · " + hub.state(inst.id));
            renderMetrics(toolCount, skills, hub.pendingCount(inst.id));
        });
        // screen-share state and current control holder
        KaraApi.screenState(inst, (sv, e) -> {
            // A null body, as on error, leaves the button and status text unchanged.
            if (sv == null) return;
            boolean avail = sv.optBoolean("available", false);
            // An explicit JSON null holder becomes an empty string, which the status text treats
            // as nobody controlling.
            String holder = sv.isNull("holder") ? "" : sv.optString("holder", "");
            holdingControl = sv.optBoolean("youHaveControl", false);
            // The button is enabled only when sharing is available and the host reports
            // canControl, both defaulting to false.
            btnTakeControl.setEnabled(avail && sv.optBoolean("canControl", false));
            screenStatus.setText(
                avail ? (holder.isEmpty() ? "● Screen ready (watching)" : "🎮 Controlled by " + holder)
                      : "Screen share not active on this host.");
            btnTakeControl.setText(holdingControl ? "Release Control" : "Take Control");
        });
        // fetch a fresh preview snapshot
        KaraApi.screenSnapshot(inst, (bmp, e) -> { if (bmp != null) screenPreview.setImageBitmap(bmp); });
        // workflows from profile actions
        KaraApi.profile(inst, (prof, err) -> {
            // Old cards are cleared before the null check, so a failed profile request leaves the
            // workflow section empty rather than stale.
            workflowsBox.removeAllViews();
            if (prof == null) return;
            JSONArray actions = prof.optJSONArray("actions");
            // A missing or empty actions array shows a hint instead of cards.
            if (actions == null || actions.length() == 0) {
                workflowsBox.addView(text(getContext(), "Ask Kara to save any repeating task as a workflow.", 12.5f, c(R.color.kara_muted)));
                return;
            }
            // At most the first ten entries are read; null entries are skipped but still use one
            // of the ten slots, so ten slots holding two nulls give eight cards.
            for (int i = 0; i < Math.min(actions.length(), 10); i++) {
                JSONObject a = actions.optJSONObject(i);
                if (a == null) continue;
                String lab = a.optString("label", "Workflow");
                String sub = a.optString("sub", "");
                LinearLayout card = new LinearLayout(getContext());
                card.setOrientation(VERTICAL);
                card.setPadding(dp(12), dp(9), dp(12), dp(9));
                card.setBackground(round(c(R.color.kara_surface), 0));
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = dp(6);
                TextView t = text(getContext(), "▸ " + lab, 14, c(R.color.kara_text));
                t.setTypeface(Typeface.DEFAULT_BOLD);
                card.addView(t);
                if (!sub.isEmpty()) card.addView(text(getContext(), sub, 12, c(R.color.kara_muted)));
                // Tapping sends say to chat, falling back to the label when say is absent; say is
                // captured per iteration, so each card keeps its own prompt.
                String say = a.optString("say", lab);
                card.setOnClickListener(v -> host.askInChat(say));
                workflowsBox.addView(card, lp);
            }
        });
    }

    /**
     * Rebuilds three equal-width tiles; the Approvals value takes the accent colour only when
     * pending is above zero, so 0 stays in plain text colour.
     */
    private void renderMetrics(int tools, int skills, int pending) {
        metricsRow.removeAllViews();
        metricsRow.addView(tile("Tools Ready", String.valueOf(tools), R.color.kara_ok), tileLp(0));
        metricsRow.addView(tile("Skills", String.valueOf(skills), R.color.kara_live), tileLp(dp(6)));
        metricsRow.addView(tile("Approvals", String.valueOf(pending),
                pending > 0 ? R.color.kara_accent : R.color.kara_text), tileLp(dp(6)));
    }

    private LinearLayout tile(String label, String value, int accent) {
        LinearLayout t = new LinearLayout(getContext());
        t.setOrientation(VERTICAL);
        t.setPadding(dp(10), dp(10), dp(10), dp(10));
        t.setBackground(round(c(R.color.kara_surface), 0));
        TextView v = text(getContext(), value, 20, c(accent));
        v.setTypeface(Typeface.DEFAULT_BOLD);
        t.addView(v);
        t.addView(text(getContext(), label, 11.5f, c(R.color.kara_muted)));
        return t;
    }

    /**
     * Zero width with weight 1 splits the row equally among the tiles; the start margin spaces
     * them apart and is 0 for the first.
     */
    private LayoutParams tileLp(int startMargin) {
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginStart(startMargin);
        return lp;
    }

    /**
     * Reads this instance's pending approvals synchronously from KaraHub and draws one card per
     * entry with the tool name, summary and Deny/Allow buttons; an empty list gives a single
     * all-clear line.
     */
    private void renderApprovals(KaraInstance inst) {
        approvalsBox.removeAllViews();
        List<JSONObject> pending = hub.pending(inst.id);
        if (pending.isEmpty()) {
            approvalsBox.addView(text(getContext(), "All clear — nothing waiting for approval.", 12.5f, c(R.color.kara_muted)));
            return;
        }
        for (JSONObject p : pending) {
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(round(c(R.color.kara_surface2), c(R.color.kara_accent)));
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(8);
            TextView t = text(getContext(), "⚠ " + p.optString("tool"), 14.5f, c(R.color.kara_accent));
            t.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(t);
            card.addView(text(getContext(), p.optString("summary"), 12.5f, c(R.color.kara_text)));
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.END);
            row.setPadding(0, dp(8), 0, 0);
            // The id is read once per card and captured by both buttons, so each answer targets
            // its own entry; optString yields an empty string when id is absent.
            String id = p.optString("id");
            Button deny = pillBtn(getContext(), "Deny", R.color.kara_bad, 0);
            deny.setTextColor(Color.parseColor("#0c0f14"));
            deny.setOnClickListener(v -> answer(inst.id, id, "deny"));
            Button allow = pillBtn(getContext(), "Allow", R.color.kara_ok, 0);
            allow.setTextColor(Color.parseColor("#0c0f14"));
            allow.setOnClickListener(v -> answer(inst.id, id, "allow"));
            LayoutParams ap = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36));
            ap.setMarginStart(dp(8));
            row.addView(deny);
            row.addView(allow, ap);
            card.addView(row);
            approvalsBox.addView(card, lp);
        }
    }

    /**
     * Records the decision in the hub, notifies the host, then refreshes so the answered card and
     * the Approvals tile update.
     */
    private void answer(String instanceId, String approvalId, String decision) {
        hub.answerApproval(instanceId, approvalId, decision);
        host.onApprovalAnswered();
        refresh();
    }

    /**
     * Requests the opposite of the current holdingControl state; with no active instance nothing
     * happens.
     */
    private void toggleControl() {
        KaraInstance inst = host.activeInstance();
        if (inst == null) return;
        KaraApi.screenControl(inst, !holdingControl, (r, err) -> {
            // On error the flag is left as it was and no refresh runs.
            if (err != null) Toast.makeText(getContext(), "Screen control: " + err, Toast.LENGTH_LONG).show();
            else {
                // Prefers the server's youHaveControl; when the response is null or lacks it, the
                // flipped value is assumed. Example: holding false and a response of {} gives
                // true.
                holdingControl = r != null ? r.optBoolean("youHaveControl", !holdingControl) : !holdingControl;
                Toast.makeText(getContext(), holdingControl ? "You have screen control" : "Control released", Toast.LENGTH_SHORT).show();
                // refresh() re-reads screen state, whose callback may overwrite holdingControl and
                // the button label again.
                refresh();
            }
        });
    }

    // ---- small builders ----
    private TextView secLabel(Context c, String s, int colorRes) {
        TextView t = text(c, s, 11.5f, c(colorRes));
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(4), dp(14), 0, dp(6));
        return t;
    }

    private Button pillBtn(Context c, String label, int bgRes, int textRes) {
        Button b = new Button(c);
        b.setAllCaps(false);
        b.setText(label);
        b.setTextSize(12.5f);
        b.setMinWidth(0);
        b.setPadding(dp(12), 0, dp(12), 0);
        b.setBackground(round(c(bgRes), 0));
        // A textRes of 0 keeps the Button's default text colour, and callers passing 0 set a
        // colour themselves.
        if (textRes != 0) b.setTextColor(c(textRes));
        // Default 36dp-high layout params; a caller that passes its own params to addView replaces
        // these.
        b.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
        return b;
    }

    private static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * Rounded 10dp background; a stroke of 0 draws no border, so 0 means no stroke rather than a
     * transparent one.
     */
    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(10));
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    /**
     * Resolves a colour resource through the view's current context.
     */
    private int c(int r) { return getContext().getColor(r); }
    /**
     * Converts dp to pixels, rounded to the nearest whole pixel; at density 2.0, dp(14) returns
     * 28.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
