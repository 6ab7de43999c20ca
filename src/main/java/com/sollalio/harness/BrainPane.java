/*
 * Shows a searchable list of notes from the active instance's vault graph and opens one note at a
 * time in a dialog. refresh checks through Host that an instance with a URL and token is active,
 * asks KaraApi.vaultGraph for the node list, turns each node into a NoteNode in allNotes, and then
 * calls renderFiltered. renderFiltered redraws the cards from allNotes and the search text, both
 * after a load and on every keystroke, so searching never goes back to the network. Tapping a card
 * calls openNote, which fetches that note's text and can pass a prompt about it to Host.askInChat.
 */
package com.sollalio.harness;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searchable view of the Obsidian Second Brain: the indexed note graph for the
 * active instance. Tap a note to read it in a dialog, or "Ask Kara" to act on it.
 */
public class BrainPane extends LinearLayout {

    /**
     * One parsed graph node; path is its identifier and is never empty, because refresh drops
     * nodes without one.
     */
    private static final class NoteNode {
        final String path, title, folder;
        NoteNode(String path, String title, String folder) {
            this.path = path; this.title = title; this.folder = folder;
        }
    }

    /**
     * Supplies the instance to query and a way to send a prompt into the chat view; every call in
     * this pane reads the instance fresh through activeInstance.
     */
    public interface Host {
        KaraInstance activeInstance();
        void askInChat(String prompt);
    }

    private final Host host;
    private final TextView summary;
    private final EditText searchInput;
    private final LinearLayout list;
    /**
     * Every note from the last successful load; only refresh changes it, and renderFiltered only
     * reads it.
     */
    private final List<NoteNode> allNotes = new ArrayList<>();

    public BrainPane(Context context, Host host) {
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
        TextView title = text(context, "Second Brain", 17, c(R.color.kara_text));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        summary = text(context, "Obsidian vault notes", 12, c(R.color.kara_muted));
        titleCol.addView(title);
        titleCol.addView(summary);
        // Width 0 with weight 1 lets the title column take all free space, pushing the refresh
        // button to the right edge.
        topBar.addView(titleCol, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button refresh = new Button(context);
        refresh.setAllCaps(false);
        refresh.setText("\u21bb");
        refresh.setTextColor(c(R.color.kara_text));
        refresh.setBackground(round(c(R.color.kara_surface2), 0));
        refresh.setMinWidth(0);
        refresh.setPadding(dp(12), 0, dp(12), 0);
        refresh.setOnClickListener(v -> refresh());
        topBar.addView(refresh, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        addView(topBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        searchInput = new EditText(context);
        searchInput.setHint("Search vault notes, projects, memories\u2026");
        searchInput.setHintTextColor(c(R.color.kara_muted));
        searchInput.setTextColor(c(R.color.kara_text));
        searchInput.setSingleLine(true);
        searchInput.setBackground(round(c(R.color.kara_surface2), 0));
        searchInput.setPadding(dp(12), dp(9), dp(12), dp(9));
        LayoutParams sp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(dp(12), dp(10), dp(12), dp(6));
        addView(searchInput, sp);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Filters the notes already loaded, so each keystroke rebuilds the cards without
            // another request.
            public void onTextChanged(CharSequence s, int a, int b, int c) { renderFiltered(); }
            public void afterTextChanged(Editable s) {}
        });

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        list.setPadding(dp(12), dp(4), dp(12), dp(20));
        scroll.addView(list);
        // Height 0 with weight 1 makes the scroll area fill whatever height the top bar and search
        // box leave.
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void refresh() {
        KaraInstance inst = host.activeInstance();
        // Without an instance, a URL and a non-empty token no request is made; the cards are
        // cleared but allNotes is left as it was.
        if (inst == null || !inst.hasUrl() || inst.token == null || inst.token.isEmpty()) {
            summary.setText("Sign in in Chat first.");
            list.removeAllViews();
            return;
        }
        summary.setText("Loading vault from " + inst.name + "\u2026");
        KaraApi.vaultGraph(inst, (obj, err) -> {
            if (err != null || obj == null) {
                summary.setText("Vault unavailable: " + (err == null ? "error" : err));
                return;
            }
            // Cleared only after a successful response, so a failed load keeps the previous notes
            // and only changes the summary.
            allNotes.clear();
            JSONArray nodes = obj.optJSONArray("nodes");
            if (nodes != null) for (int i = 0; i < nodes.length(); i++) {
                JSONObject n = nodes.optJSONObject(i);
                if (n == null) continue;
                // Accepts either key naming, preferring id over path; the title falls back to the
                // path, so a node with no label still shows something.
                String path = n.optString("id", n.optString("path", ""));
                String t = n.optString("label", n.optString("title", path));
                String folder = n.optString("group", n.optString("folder", ""));
                // Derives a folder from the first path segment when none is given, e.g.
                // "projects/alpha/plan.md" gives "projects".
                if (folder.isEmpty() && path.contains("/")) folder = path.substring(0, path.indexOf('/'));
                if (!path.isEmpty()) allNotes.add(new NoteNode(path, t, folder));
            }
            summary.setText(allNotes.size() + " notes indexed \u00b7 " + inst.name);
            renderFiltered();
        });
    }

    private void renderFiltered() {
        list.removeAllViews();
        Context context = getContext();
        // Trimmed and lower-cased once, then matched as a substring against lower-cased title,
        // path and folder; an empty query matches every note.
        String q = searchInput.getText().toString().trim().toLowerCase();
        int shown = 0;
        for (NoteNode n : allNotes) {
            if (q.isEmpty()
                    || n.title.toLowerCase().contains(q)
                    || n.path.toLowerCase().contains(q)
                    || n.folder.toLowerCase().contains(q)) {
                // Checked before counting, so at most 80 cards are built; with 200 matches the
                // loop stops at the 81st and the rest are not shown.
                if (shown >= 80) break;
                shown++;
                LinearLayout card = new LinearLayout(context);
                card.setOrientation(VERTICAL);
                card.setPadding(dp(12), dp(10), dp(12), dp(10));
                card.setBackground(round(c(R.color.kara_surface), 0));
                LayoutParams cp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cp.bottomMargin = dp(6);
                TextView t = text(context, "\u2726 " + n.title, 14.5f, c(R.color.kara_text));
                t.setTypeface(Typeface.DEFAULT_BOLD);
                card.addView(t);
                TextView p = text(context, n.path, 11.5f, c(R.color.kara_muted));
                p.setPadding(0, dp(2), 0, 0);
                card.addView(p);
                card.setOnClickListener(v -> openNote(n));
                list.addView(card, cp);
            }
        }
        // The message tells two cases apart: nothing loaded yet, or notes loaded but none contain
        // the query.
        if (shown == 0) {
            list.addView(text(context, allNotes.isEmpty() ? "No notes loaded yet." :
                    "No notes match \"" + q + "\".", 13, c(R.color.kara_muted)));
        }
    }

    private void openNote(NoteNode n) {
        KaraInstance inst = host.activeInstance();
        if (inst == null) return;
        Toast.makeText(getContext(), "Opening " + n.title + "\u2026", Toast.LENGTH_SHORT).show();
        // The note body is fetched on each tap rather than kept from the graph load.
        KaraApi.vaultNote(inst, n.path, (obj, err) -> {
            if (err != null || obj == null) {
                Toast.makeText(getContext(), "Couldn't read note: " + err, Toast.LENGTH_LONG).show();
                return;
            }
            Context context = getContext();
            ScrollView sv = new ScrollView(context);
            TextView body = new TextView(context);
            body.setText(Md.render(obj.optString("text", "")));
            body.setTextSize(13.5f);
            body.setTextColor(c(R.color.kara_text));
            body.setTextIsSelectable(true);
            body.setPadding(dp(16), dp(12), dp(16), dp(12));
            sv.addView(body);
            // The dialog shows the fetched text in a scroll view; the positive button sends a
            // prompt that names the note's path to Host.askInChat, and the negative button only
            // closes it.
            new AlertDialog.Builder(context)
                    .setTitle(n.title)
                    .setView(sv)
                    .setPositiveButton("Ask Kara", (d, w) -> host.askInChat(
                            "Summarize and act on my Second Brain note `" + n.path + "`: "))
                    .setNegativeButton("Close", null)
                    .show();
        });
    }

    private static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t;
    }
    /**
     * A stroke of 0 means no border, so a colour int of 0 can never be used as a border colour
     * here.
     */
    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(10));
        if (stroke != 0) g.setStroke(dp(1), stroke); return g;
    }
    private int c(int id) { return getContext().getColor(id); }
    /**
     * Converts dp to pixels by screen density, e.g. 10 dp at density 2.75 gives 27.5, which rounds
     * to 28 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
