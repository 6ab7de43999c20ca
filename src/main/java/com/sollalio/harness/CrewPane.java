/*
 * Shows the active instance's crew agents and a feed of recent crew messages, with actions that
 * start a chat mention or send a task to an agent. refresh checks through Host for a signed-in
 * instance, loads the crew with KaraApi.crew, writes the counts into the summary, and passes the
 * agents to renderAgents. The feed comes from the same response when it holds messages, and
 * otherwise from a second KaraApi.crewMessages request. Dispatching a task in showTellDialog and
 * seeding the roster in seedCoreTeam both post through KaraApi.crewAction and then call refresh,
 * so the lists show the result.
 */
package com.sollalio.harness;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Specialist-crew view for the active instance: the crew's agents and a
 * recent-message feed, with actions to ask an agent in Chat or assign it a task.
 */
public class CrewPane extends LinearLayout {

    /**
     * Gives the pane its instance and a way to place text in the chat input; the instance is read
     * anew on every action, never cached.
     */
    public interface Host {
        KaraInstance activeInstance();
        void askInChat(String mention);
    }

    private final Host host;
    private final TextView summary;
    /**
     * Holds the agent cards; renderAgents clears and rebuilds it on every successful load.
     */
    private final LinearLayout agentsList;
    /**
     * Holds the message cards; renderFeed rebuilds it, and it is left alone when no feed arrives.
     */
    private final LinearLayout feedList;

    public CrewPane(Context context, Host host) {
        super(context);
        this.host = host;
        setOrientation(VERTICAL);
        setBackgroundColor(c(R.color.kara_bg));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(14), dp(10), dp(10), dp(10));
        topBar.setBackgroundColor(c(R.color.kara_surface));

        LinearLayout titleCol = new LinearLayout(context);
        titleCol.setOrientation(VERTICAL);
        TextView title = text(context, "Specialist Crew", 17, c(R.color.kara_text));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        summary = text(context, "Tap Refresh to load agents", 12, c(R.color.kara_muted));
        titleCol.addView(title);
        titleCol.addView(summary);
        topBar.addView(titleCol, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button bootstrap = smallBtn(context, "\u26a1 Core", R.color.kara_surface2, R.color.kara_accent);
        bootstrap.setOnClickListener(v -> seedCoreTeam());
        // Added without layout params, so it keeps the 36 dp height that smallBtn set on it.
        topBar.addView(bootstrap);
        Button refresh = smallBtn(context, "\u21bb", R.color.kara_surface2, R.color.kara_text);
        refresh.setOnClickListener(v -> refresh());
        LayoutParams rp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        rp.setMarginStart(dp(6));
        topBar.addView(refresh, rp);
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(12), dp(10), dp(12), dp(20));

        TextView agentsHead = text(context, "ACTIVE SPECIALISTS", 11.5f, c(R.color.kara_accent));
        agentsHead.setTypeface(Typeface.DEFAULT_BOLD);
        agentsHead.setPadding(dp(4), dp(2), dp(0), dp(6));
        content.addView(agentsHead);
        agentsList = new LinearLayout(context);
        agentsList.setOrientation(VERTICAL);
        content.addView(agentsList);

        TextView feedHead = text(context, "LIVE CREW FEED", 11.5f, c(R.color.kara_live));
        feedHead.setTypeface(Typeface.DEFAULT_BOLD);
        feedHead.setPadding(dp(4), dp(14), dp(0), dp(6));
        content.addView(feedHead);
        feedList = new LinearLayout(context);
        feedList.setOrientation(VERTICAL);
        content.addView(feedList);

        scroll.addView(content);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void refresh() {
        KaraInstance inst = host.activeInstance();
        // Without an instance, a URL and a non-empty token no request is made and both lists are
        // emptied.
        if (inst == null || !inst.hasUrl() || inst.token == null || inst.token.isEmpty()) {
            summary.setText("Sign in to a Kara instance in Chat first.");
            agentsList.removeAllViews();
            feedList.removeAllViews();
            return;
        }
        summary.setText("Loading crew from " + inst.name + "\u2026");
        KaraApi.crew(inst, (obj, err) -> {
            if (err != null || obj == null) {
                summary.setText("Couldn't load crew: " + (err == null ? "error" : err));
                return;
            }
            JSONArray agents = obj.optJSONArray("agents");
            JSONArray missions = obj.optJSONArray("missions");
            // A missing array counts as 0, e.g. three agents and no missions key give "3 agents ·
            // 0 missions · " followed by the instance name.
            int a = agents != null ? agents.length() : 0;
            int m = missions != null ? missions.length() : 0;
            summary.setText(a + " agents \u00b7 " + m + " missions \u00b7 " + inst.name);
            renderAgents(agents);
            JSONArray feed = obj.optJSONArray("messages");
            // The second request runs only when the crew response has no messages; if it yields no
            // array, the feed keeps what it showed before.
            if (feed != null && feed.length() > 0) renderFeed(feed);
            else KaraApi.crewMessages(inst, null, (msgs, e2) -> { if (msgs != null) renderFeed(msgs); });
        });
    }

    private void renderAgents(JSONArray agents) {
        agentsList.removeAllViews();
        Context context = getContext();
        if (agents == null || agents.length() == 0) {
            agentsList.addView(text(context,
                    "No specialist agents yet. Tap \u26a1 Core to initialize.", 13, c(R.color.kara_muted)));
            return;
        }
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a == null) continue;
            String name = a.optString("name", "Agent");
            // Falls back from toolset to template, then to empty, which hides the meta row if no
            // model is given either.
            String toolset = a.optString("toolset", a.optString("template", ""));
            String status = a.optString("status", "idle");
            String model = a.optString("model", "");
            // isNull is true both for a missing key and for a JSON null, so either case gets the
            // default robot emoji.
            String emoji = a.isNull("emoji") ? "\uD83E\uDD16" : a.optString("emoji", "\uD83E\uDD16");
            // Shows the current activity only while the status is working and doing is set, e.g.
            // doing "drafting report" gives "Now: drafting report"; otherwise it shows job.
            String job = a.isNull("doing") || !working(a) ? a.optString("job", "") : "Now: " + a.optString("doing");

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(VERTICAL);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(round(c(R.color.kara_surface), c(R.color.kara_surface2)));
            LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = dp(8);

            // Header row: emoji + name + status pill.
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView nm = text(context, emoji + "  " + name, 15.5f, c(R.color.kara_text));
            nm.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(nm, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // A working agent gets a filled dot in the live colour; any other status gets a hollow
            // dot in the ok colour, with the raw status text after it.
            TextView st = text(context, (working(a) ? "\u25cf " : "\u25cb ") + status, 11.5f,
                    c(working(a) ? R.color.kara_live : R.color.kara_ok));
            st.setPadding(dp(8), dp(3), dp(8), dp(3));
            st.setBackground(round(c(R.color.kara_surface2), 0));
            header.addView(st);
            card.addView(header);

            // Joins toolset and model with a middle dot, e.g. "research · m1"; when the model is
            // empty it is the toolset alone.
            String meta = toolset + (model.isEmpty() ? "" : " \u00b7 " + model);
            if (!meta.trim().isEmpty()) {
                TextView m = text(context, meta, 12, c(R.color.kara_muted));
                m.setPadding(0, dp(2), 0, dp(4));
                card.addView(m);
            }
            if (!job.isEmpty()) {
                TextView j = text(context, clip(job, 130), 12.5f, c(R.color.kara_text));
                j.setPadding(0, 0, 0, dp(6));
                card.addView(j);
            }

            // Actions: talk to them in Chat, or assign a task directly.
            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(HORIZONTAL);
            actions.setGravity(Gravity.END);
            Button chat = smallBtn(context, "\uD83D\uDCAC Ask in Chat", R.color.kara_surface2, R.color.kara_text);
            // Puts an @-mention of the agent's name into chat so the user can finish the message.
            chat.setOnClickListener(v -> host.askInChat("@" + name + " "));
            actions.addView(chat);
            // Passing 0 makes smallBtn keep the default text colour, which the next line then
            // replaces with a fixed dark colour.
            Button tell = smallBtn(context, "\u26a1 Assign Task", R.color.kara_accent, 0);
            tell.setTextColor(Color.parseColor("#1b1303"));
            tell.setOnClickListener(v -> showTellDialog(name));
            LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36));
            tp.setMarginStart(dp(8));
            actions.addView(tell, tp);
            card.addView(actions);

            agentsList.addView(card, cp);
        }
    }

    private void renderFeed(JSONArray msgs) {
        feedList.removeAllViews();
        Context context = getContext();
        if (msgs == null || msgs.length() == 0) {
            feedList.addView(text(context, "No crew messages yet. Assign a task above to start a thread.",
                    12.5f, c(R.color.kara_muted)));
            return;
        }
        // Shows at most the last 20 entries, last entry first; with 50 messages, indices 49 down
        // to 30 are visited.
        int start = Math.max(0, msgs.length() - 20);
        for (int i = msgs.length() - 1; i >= start; i--) {
            JSONObject mm = msgs.optJSONObject(i);
            if (mm == null) continue;
            String from = mm.optString("from_name", "Kara");
            String to = mm.isNull("to_name") ? "" : mm.optString("to_name");
            String body = mm.optString("body", "");
            // Entries with an empty body are skipped but still use a slot of the 20, so fewer
            // cards can appear.
            if (body.isEmpty()) continue;
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(VERTICAL);
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.setBackground(round(c(R.color.kara_surface), 0));
            LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = dp(6);
            TextView who = text(context, from + (to.isEmpty() ? "" : " \u2192 " + to), 11.5f, c(R.color.kara_accent));
            who.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(who);
            TextView b = text(context, clip(body, 280), 13, c(R.color.kara_text));
            b.setPadding(0, dp(2), 0, 0);
            card.addView(b);
            feedList.addView(card, cp);
        }
    }

    /**
     * The task goes to the agent by name, the same name shown on its card.
     */
    private void showTellDialog(String agent) {
        Context context = getContext();
        EditText input = new EditText(context);
        input.setHint("What should " + agent + " do?");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(3);
        int p = dp(16);
        LinearLayout wrap = new LinearLayout(context);
        wrap.setPadding(p, dp(8), p, dp(4));
        wrap.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(context)
                .setTitle("Task for " + agent)
                .setView(wrap)
                .setPositiveButton("Dispatch", (d, w) -> {
                    // Blank input or no active instance ends the handler silently; the dialog
                    // still closes.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) return;
                    KaraInstance inst = host.activeInstance();
                    if (inst == null) return;
                    // JSONObject.put declares a checked JSONException, which is why the request is
                    // built inside a try.
                    try {
                        JSONObject act = new JSONObject()
                                .put("action", "tell").put("agent", agent).put("message", text);
                        KaraApi.crewAction(inst, act, (r, e) -> {
                            if (e != null) Toast.makeText(context, "Error: " + e, Toast.LENGTH_LONG).show();
                            else { Toast.makeText(context, "Dispatched to " + agent, Toast.LENGTH_SHORT).show(); refresh(); }
                        });
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks the instance to create its core roster, then reloads on success so new agents appear.
     */
    private void seedCoreTeam() {
        KaraInstance inst = host.activeInstance();
        if (inst == null) return;
        try {
            JSONObject act = new JSONObject().put("action", "seed_roster");
            KaraApi.crewAction(inst, act, (r, e) -> {
                if (e != null) Toast.makeText(getContext(), "Seed error: " + e, Toast.LENGTH_SHORT).show();
                else { Toast.makeText(getContext(), "Core team synced", Toast.LENGTH_SHORT).show(); refresh(); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Returns a 36 dp tall rounded button with its own layout params; a textColor of 0 keeps the
     * default text colour.
     */
    private Button smallBtn(Context c, String label, int fill, int textColor) {
        Button b = new Button(c); b.setAllCaps(false); b.setText(label); b.setTextSize(12.5f);
        b.setMinWidth(0); b.setPadding(dp(12), 0, dp(12), 0);
        b.setBackground(round(c(fill), 0));
        if (textColor != 0) b.setTextColor(c(textColor));
        b.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
        return b;
    }
    private static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t;
    }
    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(10));
        if (stroke != 0) g.setStroke(dp(1), stroke); return g;
    }
    /**
     * True only for the exact status "working"; any other value, including a missing one, counts
     * as not working.
     */
    private static boolean working(JSONObject a) { return "working".equals(a.optString("status")); }
    /**
     * Null becomes empty; longer text is cut to max characters and an ellipsis added, e.g. a
     * 300-character body with max 280 becomes 281 characters.
     */
    private static String clip(String s, int max) {
        if (s == null) s = "";
        return s.length() > max ? s.substring(0, max) + "\u2026" : s;
    }
    private int c(int id) { return getContext().getColor(id); }
    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
