/*
 * Builds a scrollable native settings screen entirely in code and ties it to whichever instance
 * the Host reports as active. The voice toggles are written straight to shared preferences as they
 * change. The permission mode lives on the server: refresh() fetches it through KaraApi.settings,
 * records it in loadedMode and only then enables the save button, and saveRemoteSettings() sends
 * the spinner's choice back. Sign-out, update checks and navigation are handed to InstanceStore,
 * KaraHub, KaraApi and the Host. The constructor loads nothing from the server, so refresh() must
 * be called whenever the active instance may have changed.
 */
package com.sollalio.harness;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Kara's native control panel: permission mode, voice options, instance
 * management, one-tap sign-out, and links into the full web UI for the rest.
 */
public class SettingsPane extends LinearLayout {

    /**
     * Callbacks the pane uses to read the current instance and to hand off navigation. The pane
     * keeps no instance reference of its own and calls activeInstance() again each time an action
     * runs.
     */
    public interface Host {
        KaraInstance activeInstance();
        void openInstancesManager();
        void openFullWeb(KaraInstance a);
        void onSignedOut(String id);
    }

    private final Host host;
    private final InstanceStore store;
    /**
     * instLabel sits under the title in the header and is rewritten by refresh(). statusNote is
     * the single line where load, save and update results are reported.
     */
    private final TextView instLabel, statusNote;
    private final Spinner spPerm;
    private final CheckBox cbSpeak;
    private final Button btnSave;

    /**
     * Parallel to permLabels: one spinner position indexes both arrays, so they must stay the same
     * length and in the same order.
     */
    private final String[] permValues = {"auto", "ask", "plan", "bypass"};
    private final String[] permLabels = {
            "Auto — ask only before deletes & real money",
            "Ask — confirm before any change",
            "Plan — read-only planning mode",
            "Bypass — never ask (except deletes & money)"};
    /**
     * The mode last read from or saved to the server, or null when no usable mode was loaded.
     * Saving is refused while it is null, so the spinner's default position is never sent in place
     * of a mode the spinner cannot represent.
     */
    private String loadedMode;

    public SettingsPane(Context c, Host h) {
        super(c);
        host = h;
        store = new InstanceStore(c);

        setOrientation(VERTICAL);
        setBackgroundColor(c(R.color.kara_bg));

        // setFillViewport stretches the content to the screen height even when the cards are
        // shorter than it.
        ScrollView sv = new ScrollView(c);
        sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(VERTICAL);
        root.setPadding(dp(14), dp(14), dp(14), dp(28));

        // Header card
        LinearLayout head = new LinearLayout(c);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(14), dp(14), dp(14), dp(14));
        head.setBackground(round(c(R.color.kara_surface), c(R.color.kara_surface2)));
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.kara_brand_logo);
        head.addView(logo, new LayoutParams(dp(56), dp(56)));
        LinearLayout titles = new LinearLayout(c);
        titles.setOrientation(VERTICAL);
        titles.setPadding(dp(12), 0, 0, 0);
        TextView name = text(c, "Kara AI Harness", 18, c(R.color.kara_text));
        name.setTypeface(Typeface.DEFAULT_BOLD);
        // Shows only the app version at first; refresh() appends the instance name or a
        // no-instance note.
        instLabel = text(c, "Native Android v" + version(c), 12.5f, c(R.color.kara_accent));
        titles.addView(name);
        titles.addView(instLabel);
        head.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        root.addView(head);

        // Safety card
        root.addView(sec(c, "SAFETY & PERMISSION MODE"));
        LinearLayout safety = card(c);

        spPerm = new Spinner(c);
        // Restyles the platform's row views. The closed spinner keeps its own background (bg 0),
        // while dropdown rows get the surface colour.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item, permLabels) {
            @Override public android.view.View getView(int p, android.view.View cv, android.view.ViewGroup pa) {
                return styled(super.getView(p, cv, pa), 0);
            }
            @Override public android.view.View getDropDownView(int p, android.view.View cv, android.view.ViewGroup pa) {
                return styled(super.getDropDownView(p, cv, pa), c(R.color.kara_surface2));
            }
            private android.view.View styled(android.view.View v, int bg) {
                // The cast relies on simple_spinner_dropdown_item inflating a single TextView.
                TextView t = (TextView) v;
                t.setTextColor(c(R.color.kara_text));
                t.setTextSize(14);
                if (bg != 0) v.setBackgroundColor(bg);
                return v;
            }
        };
        spPerm.setAdapter(adapter);
        spPerm.setBackgroundTintList(android.content.res.ColorStateList.valueOf(c(R.color.kara_accent)));
        safety.addView(spPerm);

        cbSpeak = new CheckBox(c);
        cbSpeak.setText("Speak replies out loud (Kara server voice + fallback)");
        cbSpeak.setTextColor(c(R.color.kara_text));
        // Each toggle falls back to its stated default when the key was never stored: speak true,
        // concise_voice false, handsfree true. Every change is written with apply(), so there is
        // no separate save step for these local options.
        cbSpeak.setChecked(prefs(c).getBoolean("speak", true));
        cbSpeak.setOnCheckedChangeListener((b, on) ->
                prefs(c).edit().putBoolean("speak", on).apply());
        safety.addView(cbSpeak);

        CheckBox cbConcise = new CheckBox(c);
        cbConcise.setText("Shorten long replies to 2 sentences (off = read all text aloud)");
        cbConcise.setTextColor(c(R.color.kara_text));
        cbConcise.setChecked(prefs(c).getBoolean("concise_voice", false));
        cbConcise.setOnCheckedChangeListener((b, on) ->
                prefs(c).edit().putBoolean("concise_voice", on).apply());
        safety.addView(cbConcise);

        final CheckBox cbHands = new CheckBox(c);
        cbHands.setText("Hands-free wake word (\"Kara\") & continuous talk");
        cbHands.setTextColor(c(R.color.kara_text));
        cbHands.setChecked(prefs(c).getBoolean("handsfree", true));
        cbHands.setOnCheckedChangeListener((b, on) ->
                prefs(c).edit().putBoolean("handsfree", on).apply());
        safety.addView(cbHands);

        btnSave = new Button(c);
        // Stays disabled until refresh() has loaded a mode the spinner can show.
        btnSave.setEnabled(false);
        btnSave.setAllCaps(false);
        btnSave.setText("Save Server Settings");
        btnSave.setTextColor(Color.parseColor("#1b1303"));
        btnSave.setBackground(round(c(R.color.kara_accent), 0));
        btnSave.setOnClickListener(v -> saveRemoteSettings());
        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(42));
        bp.topMargin = dp(10);
        safety.addView(btnSave, bp);

        statusNote = text(c, "", 12, c(R.color.kara_muted));
        statusNote.setPadding(0, dp(6), 0, 0);
        safety.addView(statusNote);
        root.addView(safety);

        // Accounts & instances card
        root.addView(sec(c, "INSTANCES & ACCOUNT"));
        LinearLayout acct = card(c);
        Button mgr = actionBtn(c, "Manage Kara Instances (Linux / Windows)", R.color.kara_surface2, R.color.kara_text);
        // Navigation is left entirely to the Host; the pane does not refresh itself here.
        mgr.setOnClickListener(v -> host.openInstancesManager());
        acct.addView(mgr);

        Button web = actionBtn(c, "Open Advanced Web Settings & Keys ↗", R.color.kara_surface2, R.color.kara_live);
        // Does nothing when no instance is active.
        web.setOnClickListener(v -> {
            KaraInstance a = host.activeInstance();
            if (a != null) host.openFullWeb(a);
        });
        LayoutParams wp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(42));
        wp.topMargin = dp(8);
        acct.addView(web, wp);

        Button update = actionBtn(c, "⬇ Check for App Update (APK)", R.color.kara_surface2, R.color.kara_accent);
        update.setOnClickListener(v -> checkForUpdate());
        LayoutParams upt = new LayoutParams(LayoutParams.MATCH_PARENT, dp(42));
        upt.topMargin = dp(8);
        acct.addView(update, upt);

        Button signOut = actionBtn(c, "Sign Out of Active Instance", R.color.kara_bad, 0);
        signOut.setTextColor(Color.parseColor("#0c0f14"));
        signOut.setOnClickListener(v -> signOut());
        LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(42));
        sp.topMargin = dp(8);
        acct.addView(signOut, sp);
        root.addView(acct);

        sv.addView(root);
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Resets to the not-loaded state first, so a mode loaded for a previously active instance
     * can't be saved against the new one. It stops early when there is no instance or no token;
     * otherwise it fetches the server settings asynchronously.
     */
    public void refresh() {
        KaraInstance a = host.activeInstance();
        loadedMode = null;
        btnSave.setEnabled(false);
        if (a == null) {
            instLabel.setText("Native Android v" + version(getContext()) + " · No instance selected");
            return;
        }
        instLabel.setText("Native Android v" + version(getContext()) + " · " + a.name
                + (a.user != null && !a.user.isEmpty() ? " (" + a.user + ")" : ""));
        if (a.token == null || a.token.isEmpty()) {
            statusNote.setText("Sign in in Chat to sync remote server settings.");
            return;
        }
        statusNote.setText("Loading settings from " + a.name + "…");
        KaraApi.settings(a, (s, err) -> {
            // A late reply for an instance that is no longer active is dropped.
            KaraInstance now = host.activeInstance();
            if (now == null || !a.id.equals(now.id)) return;
            if (err != null || s == null) {
                statusNote.setText("Couldn't load settings: " + (err == null ? "error" : err));
                return;
            }
            JSONObject perm = s.optJSONObject("permissions");
            // A missing permissions object or a missing mode key is treated as "auto".
            String mode = perm != null ? perm.optString("mode", "auto") : "auto";
            // Maps the server mode to a spinner position by linear search, so "plan" selects index
            // 2. An unknown mode leaves the spinner where it was and loadedMode null, which keeps
            // saving disabled and makes the note point to the web settings instead.
            for (int i = 0; i < permValues.length; i++) {
                if (permValues[i].equals(mode)) { spPerm.setSelection(i); loadedMode = mode; break; }
            }
            btnSave.setEnabled(loadedMode != null);
            statusNote.setText(loadedMode != null
                    ? "Synced with " + a.url
                    : "This Kara uses mode \"" + mode + "\". Change it in the web settings.");
        });
    }

    private void saveRemoteSettings() {
        final KaraInstance a = host.activeInstance();
        // The token check repeats refresh()'s rule that an empty string means signed out.
        if (a == null || a.token == null || a.token.isEmpty()) {
            Toast.makeText(getContext(), "Sign in first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Refuses to save unless a mode the spinner knows was loaded; the button is normally
        // disabled in that case anyway.
        if (loadedMode == null) return;
        // The try exists because JSONObject.put declares JSONException. Any exception while
        // building the body or starting the request ends the save without a message.
        try {
            // Only permissions.mode is sent. Other server settings are not included in the body.
            JSONObject body = new JSONObject()
                    .put("permissions", new JSONObject().put("mode", permValues[spPerm.getSelectedItemPosition()]));
            statusNote.setText("Saving…");
            KaraApi.saveSettings(a, body, (s, err) -> {
                if (err != null) { statusNote.setText("Error: " + err); return; }
                loadedMode = permValues[spPerm.getSelectedItemPosition()];
                statusNote.setText("✓ Settings saved to " + a.name);
                Toast.makeText(getContext(), "Settings saved", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception ignored) {}
    }

    /**
     * Clears the stored token by writing an empty string, the value every token check here treats
     * as signed out. It then calls KaraHub's close for the instance id and notifies the Host. The
     * final refresh() shows the sign-in note and leaves saving disabled.
     */
    private void signOut() {
        KaraInstance a = host.activeInstance();
        if (a == null) return;
        store.updateToken(a.id, "");
        KaraHub.get(getContext()).close(a.id);
        host.onSignedOut(a.id);
        Toast.makeText(getContext(), "Signed out of " + a.name, Toast.LENGTH_SHORT).show();
        refresh();
    }

    /** Ask the backend for the latest release APK and, if it is newer than the
     *  installed build, offer to download it. */
    private void checkForUpdate() {
        final KaraInstance a = host.activeInstance();
        // Without an active instance that has a URL, a fixed update host is queried instead.
        final String base = (a != null && a.hasUrl()) ? a.url : "https://updates.example";
        statusNote.setText("Checking for updates at " + base + "…");
        KaraApi.appAndroidInfo(base, (j, err) -> {
            // An error, a null reply or a missing or false "available" flag all stop here. Only a
            // real error text is shown; otherwise the note says the APK is not published.
            if (err != null || j == null || !j.optBoolean("available", false)) {
                statusNote.setText("Update check failed: " + (err == null ? "APK not published" : err));
                return;
            }
            long installed = versionCode(getContext());
            // Compares integer build codes, not version names. A missing versionCode reads as 0
            // and so never counts as newer than a positive installed code. For example, server 42
            // against installed 41 opens the dialog, while 41 against 41 reports up to date.
            long serverCode = j.optLong("versionCode", 0);
            String versionName = j.optString("versionName", "latest");
            // The server's downloadUrl is appended to base, so it is taken as a path; when it is
            // absent, a default APK path is used.
            String downloadUrl = base + j.optString("downloadUrl", "/downloads/kara-harness.apk");
            if (serverCode > installed) {
                statusNote.setText("Update available: v" + versionName + " (build " + serverCode + ")");
                new AlertDialog.Builder(getContext())
                        .setTitle("Kara Update Available")
                        .setMessage("Version " + versionName + " (build " + serverCode + ") is ready to download.\n\n"
                                + "Installed: v" + version(getContext()) + " (build " + installed + ")")
                        .setPositiveButton("Download APK", (d, w) -> {
                            // If no app can handle the view intent, the URL is shown in a long
                            // toast instead.
                            try {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                            } catch (Exception ex) {
                                Toast.makeText(getContext(), "Open " + downloadUrl, Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("Later", null)
                        .show();
            } else {
                statusNote.setText("✓ You're on the latest Kara app (v" + version(getContext()) + ", build " + installed + ")");
                Toast.makeText(getContext(), "Kara is up to date", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses getLongVersionCode on API 28 and later and the int field on older releases. Any lookup
     * failure returns 0.
     */
    static long versionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /**
     * Returns "?" if the package lookup fails, so the header and messages still build.
     */
    static String version(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }
    /**
     * Uses the application context, so every caller shares one preferences file whatever context
     * it passes in.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("kara_app_prefs", Context.MODE_PRIVATE);
    }

    // --- small ui helpers ---
    private LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(VERTICAL);
        l.setPadding(dp(12), dp(12), dp(12), dp(12));
        l.setBackground(round(c(R.color.kara_surface), 0)); return l;
    }
    /**
     * A textColor of 0 keeps the Button's default text colour, as the sign-out button relies on
     * before setting its own colour.
     */
    private Button actionBtn(Context c, String text, int bgColor, int textColor) {
        Button b = new Button(c); b.setAllCaps(false); b.setText(text);
        b.setBackground(round(c(bgColor), 0)); if (textColor != 0) b.setTextColor(c(textColor)); return b;
    }
    private TextView sec(Context c, String s) {
        TextView t = text(c, s, 11.5f, c(R.color.kara_accent)); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(4), dp(14), 0, dp(6)); return t;
    }
    private static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t;
    }
    /**
     * A stroke of 0 means no border.
     */
    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(10));
        if (stroke != 0) g.setStroke(dp(1), stroke); return g;
    }
    /**
     * Resolves a colour resource id. Inside the constructor, c(...) still calls this method even
     * though the Context parameter is also named c, because Java keeps method and variable names
     * apart.
     */
    private int c(int id) { return getContext().getColor(id); }
    /**
     * Converts dp to pixels and rounds to the nearest pixel; for example, 14 dp at density 2.625
     * is 36.75, which rounds to 37 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
