/*
 * Hosts the app's only screen: a strip of instance buttons, a chat stage holding one or two
 * ChatPane views, and a bottom bar that swaps in the Crew, Brain, Desk or Settings pane for the
 * active instance. InstanceStore holds the instance list, the active id and the split flag, and
 * most user actions write to it and then call renderAll(), which rebuilds the strip and the stage
 * from that stored state. KaraHub events and state changes only redraw the strip. One
 * KaraVoiceEngine is rebound to whichever instance a voice call names, and voicePane and
 * voiceOwnerId decide which ChatPane receives its state, captions and transcripts. File picks and
 * the microphone permission go through activity-result launchers, which are registered as fields
 * so they exist before the activity starts.
 */
package com.sollalio.harness;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The one screen of the tabbed app.
 *
 *  - Bottom nav shared by all instances: Chat / Crew / Brain / Desk / Settings.
 *  - Instance strip on the Chat tab: one tab per instance + Both, + manage.
 *  - Chat tab shows per-instance panes (one at a time, or Both side by
 *    side / top-bottom); panes are kept per instance id and reused.
 *  - Crew / Brain / Desk / Settings are single panes that act on the active instance.
 *  - One KaraVoiceEngine is pointed at the instance currently being spoken to.
 */
public class MainActivity extends AppCompatActivity
        implements KaraHub.Listener, ChatPane.Host, CrewPane.Host, BrainPane.Host,
                   DeskPane.Host, SettingsPane.Host, KaraVoiceEngine.Listener {

    /**
     * Holds the instance list, the active id and the split flag; these are read fresh on every
     * render rather than cached in this activity.
     */
    private InstanceStore store;
    /**
     * Obtained in onCreate; this activity adds itself as a listener there and removes itself in
     * onDestroy.
     */
    private KaraHub hub;
    /**
     * Created once in onCreate and shut down in onDestroy; the permission callback, onResume and
     * stopSpeaking null-check it.
     */
    private KaraVoiceEngine voiceEngine;

    /**
     * Rebuilt from scratch by renderTabs() on every call, so its buttons are never reused.
     */
    private LinearLayout instanceTabs;
    /**
     * Holds one ChatPane, or two panes with a separator between them; its orientation is set again
     * on each renderStage().
     */
    private LinearLayout stageContainer;
    /**
     * Shown in place of the stage when there is no active instance or the active one has no
     * address.
     */
    private LinearLayout emptySetupCard;
    /**
     * Its background and text colour mirror the stored split flag and are reset in renderTabs().
     */
    private Button btnSplit;

    /**
     * Only showTab toggles the visibility of chatTab and otherTab, and exactly one of the two is
     * visible after it runs.
     */
    private View chatTab;
    private FrameLayout otherTab;
    /**
     * Each child is a cell tagged with its tab id; styleNav casts every child to LinearLayout and
     * every grandchild to TextView.
     */
    private LinearLayout bottomNav;

    /** Persistent chat panes by instance id (so streams survive mode switches). */
    private final Map<String, ChatPane> panes = new HashMap<>();

    /**
     * Each pane is built on its first visit in showTab and then kept for the activity's life, so
     * it keeps its own state across tab switches.
     */
    private CrewPane crewPane;
    private BrainPane brainPane;
    private DeskPane deskPane;
    private SettingsPane settingsPane;

    /** Which top tab is showing: chat (the columns) or one of the single panes. */
    private String currentTab = "chat";
    /**
     * Each row holds the id, icon and label, and buildBottomNav lays the cells out in this order.
     * An id with no case in showTab falls through to Settings.
     */
    static final String[][] TABS = {
        {"chat",     "💬", "Chat"},
        {"crew",     "🛠", "Crew"},
        {"brain",    "✦", "Brain"},
        {"desk",     "◉", "Desk"},
        {"settings", "⚙", "Settings"},
    };

    /**
     * Time of the last back press on the Chat tab, in milliseconds. At 0 the gap to now is far
     * larger than the window, so the first press only warns.
     */
    private long lastBackAt = 0L;

    // Pending attachment: which pane started the picker, and where to send it.
    private ChatPane attachPane;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The pane waiting for the file is kept in attachPane.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> attachLauncher =
        registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
            uri -> {
                // The pending pane is read and cleared together, so each pick is delivered at most
                // once. A cancelled picker gives a null uri, and the pick is then dropped.
                ChatPane p = attachPane;
                attachPane = null;
                if (p == null || uri == null) return;
                readAndAttachUri(p, uri);
            });

    /**
     * Set by startVoice when the mic permission is missing, so the permission callback knows to
     * start a talk turn rather than wake listening.
     */
    private boolean pendingVoiceTalk = false;

    /**
     * Shared by requestAppPermissions (mic, plus notifications on API 33+) and startVoice (mic
     * only). Only the RECORD_AUDIO result is read, so a denied notification permission changes
     * nothing here.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> permLauncher =
        registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
            granted -> {
                // A missing entry counts as denied: get returns null, and
                // Boolean.TRUE.equals(null) is false.
                boolean mic = granted != null && Boolean.TRUE.equals(granted.get(Manifest.permission.RECORD_AUDIO));
                if (mic && voiceEngine != null) {
                    // A talk armed by a mic tap keeps the tapped pane's instance, as startVoice
                    // bound it; otherwise the engine follows the active instance.
                    KaraInstance a = pendingVoiceTalk && this.voicePane != null ? this.voicePane.inst() : active();
                    if (a != null) voiceEngine.setInstance(a);
                    // The idle label is refreshed first, so a talk turn's "Listening…" stays.
                    voiceEngine.emitState("idle");
                    // An explicit mic tap takes priority over hands-free wake listening, and only
                    // one of the two is started.
                    if (pendingVoiceTalk) {
                        pendingVoiceTalk = false;
                        voiceEngine.talk();
                    } else if ("chat".equals(currentTab) && voiceEngine.isHandsFree()) {
                        voiceEngine.startWake();
                    }
                } else {
                    // On denial the armed talk is dropped, so a later grant through another
                    // request does not start a turn nobody asked for.
                    pendingVoiceTalk = false;
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The store must exist first, because active() and every render read from it.
        store = new InstanceStore(this);
        hub = KaraHub.get(this);

        instanceTabs = findViewById(R.id.instanceTabs);
        stageContainer = findViewById(R.id.stageContainer);
        emptySetupCard = findViewById(R.id.emptySetupCard);
        btnSplit = findViewById(R.id.btnSplit);

        // Top-left "manage instances".
        findViewById(R.id.btnManage).setOnClickListener(v -> showInstancesDialog());
        // Empty-state quick setup.
        findViewById(R.id.btnConfigureNow).setOnClickListener(v -> {
            KaraInstance a = active();
            if (a != null) showEditInstanceDialog(a, false);
            else showInstancesDialog();
        });
        // Both/split toggle (chat tab only).
        btnSplit.setOnClickListener(v -> {
            store.setSplitMode(!store.isSplitMode());
            showTab("chat");
            renderAll();
        });

        chatTab = findViewById(R.id.chatTab);
        otherTab = findViewById(R.id.otherTab);
        bottomNav = findViewById(R.id.bottomNav);

        // The nav has to be built before any showTab call, because styleNav walks its children.
        buildBottomNav();

        // Voice engine — Kara has one, pointed at the active instance.
        voiceEngine = new KaraVoiceEngine(this);
        voiceEngine.setListener(this);
        KaraInstance a = active();
        // With no instances stored yet, the engine stays unbound until a voice call or onResume
        // binds one.
        if (a != null) voiceEngine.setInstance(a);

        // This may show the system permission prompt; its result arrives later in permLauncher's
        // callback.
        requestAppPermissions();

        // The listener is added before sync is requested, so any event or state that sync produces
        // reaches onEvent and onState.
        hub.addListener(this);
        hub.sync();

        KaraMonitorService.start(this);
        // An instance_id extra can choose the active instance before the first render.
        handleIntent(getIntent());
        renderAll();
        voiceEngine.emitState("idle");
    }

    @Override protected void onResume() {
        super.onResume();
        resumeVoice();
    }

    /** What resuming, and coming back to the Chat tab, does for voice. */
    private void resumeVoice() {
        if (voiceEngine != null) {
            // Preferences are reloaded and pushed to every existing pane, because they may have
            // changed while the activity was away or on another tab. This happens before the wake
            // decision below.
            voiceEngine.loadPrefs();
            KaraInstance a = active();
            // A talk that a mic permission answer started just before this resume keeps the
            // tapped pane's instance and its listening label.
            boolean talking = voiceEngine.isListeningActive();
            if (a != null && !talking) voiceEngine.setInstance(a);
            for (ChatPane cp : panes.values()) cp.syncVoicePrefs();
            // Wake listening resumes only on the Chat tab with hands-free on, and never over
            // speech that is still playing.
            if ("chat".equals(currentTab) && voiceEngine.isHandsFree() && !voiceEngine.isSpeaking()) {
                voiceEngine.startWake();
            }
            if (!talking) voiceEngine.emitState(voiceEngine.isSpeaking() ? "speaking" : "idle");
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Panes still attached from before a stop watch their instances again; a pane not attached
        // yet counts itself when it attaches.
        for (ChatPane cp : panes.values()) if (cp.isAttachedToWindow()) hub.setVisible(cp.instanceId, true);
    }

    @Override protected void onStop() {
        // A stopped activity keeps its panes attached but shows none of them, so the service alerts
        // for their instances.
        for (ChatPane cp : panes.values()) if (cp.isAttachedToWindow()) hub.setVisible(cp.instanceId, false);
        super.onStop();
    }

    @Override
    protected void onPause() {
        pauseVoice();
        super.onPause();
    }

    /** What pausing, and leaving the Chat tab, does for voice. */
    private void pauseVoice() {
        // A reply that is still being spoken is left alone; only listening is stopped.
        if (voiceEngine != null && !voiceEngine.isSpeaking()) voiceEngine.stopListening();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the engine shuts down, so hub callbacks stop reaching
        // this activity first.
        hub.removeListener(this);
        for (ChatPane cp : panes.values()) hub.removeListener(cp);
        if (voiceEngine != null) voiceEngine.shutdown();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A re-render is needed because handleIntent may have changed the active id and turned off
        // split mode.
        handleIntent(intent);
        renderAll();
    }

    private void handleIntent(Intent intent) {
        // Missing or unknown ids are ignored. A known id selects that instance and leaves Both
        // mode, so it gets the whole stage.
        if (intent == null) return;
        String wantedId = intent.getStringExtra("instance_id");
        if (wantedId != null && store.find(wantedId) != null) {
            store.setActiveId(wantedId);
            store.setSplitMode(false);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Rotating in split mode relays the panes horizontal<->vertical.
        super.onConfigurationChanged(newConfig);
        // A single pane lays out the same way in either orientation, so only split mode needs a
        // re-render.
        if (store.isSplitMode()) renderStage();
    }

    /**
     * Back: pop to the Chat tab first (from any other tab). From Chat, two quick
     * backs send the app to the background.
     */
    @Override
    public void onBackPressed() {
        if (!"chat".equals(currentTab)) {
            showTab("chat");
            return;
        }
        long now = System.currentTimeMillis();
        // The window is 1800 ms. Presses at 1000 ms and 2500 ms are 1500 apart, so the second one
        // backgrounds the app. Presses at 1000 ms and 3000 ms are 2000 apart, so the second one
        // only re-arms the warning.
        if (now - lastBackAt < 1800) {
            // The task is moved back instead of finished, so the activity, its panes and their
            // streams stay alive.
            moveTaskToBack(true);
        } else {
            lastBackAt = now;
            Toast.makeText(this, "Press back again to leave Kara", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestAppPermissions() {
        List<String> need = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices ask for
        // the mic alone.
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
            : new String[]{ Manifest.permission.RECORD_AUDIO };
        for (String p : wanted)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        // Only permissions that are still missing are requested. When everything is already
        // granted, no dialog appears and the callback never runs.
        if (!need.isEmpty()) permLauncher.launch(need.toArray(new String[0]));
    }

    // -------------------------------------------------------------------------
    // KaraHub.Listener
    // -------------------------------------------------------------------------

    @Override
    public void onEvent(String instanceId, JSONObject event) {
        // Here we only care about cross-cutting bits (tab strip pending counts).
        String t = event.optString("type");
        // Only types starting with "approval", plus "hello", redraw the strip; an event without a
        // type matches neither.
        if (t.startsWith("approval") || "hello".equals(t)) renderTabs();
    }

    /**
     * Every connection-state change redraws the strip, because each button's mark and colour come
     * from hub.state.
     */
    @Override
    public void onState(String instanceId, String state) { renderTabs(); }

    // -------------------------------------------------------------------------
    // ChatPane.Host
    // -------------------------------------------------------------------------

    @Override public KaraVoiceEngine voiceEngine() { return voiceEngine; }

    // Voice-turn state. The engine serves one pane at a time: startVoice() binds it
    // to the pane you asked from, and stays bound until the next mic tap.
    private ChatPane voicePane = null;
    /**
     * The instance id the engine was last bound to for a turn. feedVoiceText rebinds when text
     * arrives for another id, and voice state and captions use this pane when voicePane is null.
     */
    private String voiceOwnerId = null;
    /**
     * Whether the finished turn asked to keep the conversation going. onSpeechIdle reads it to
     * choose between converse and wake, and stopSpeaking, speakBrief and onGoQuiet clear it.
     */
    private boolean voiceTurnPendingConverse = false;

    @Override
    public void startVoice(ChatPane pane) {
        // Stored even when null, and the routing methods then fall back to other panes. A pane
        // with no instance leaves the engine bound to its previous instance.
        voicePane = pane;
        if (pane != null && pane.inst() != null) {
            voiceOwnerId = pane.instanceId;
            voiceEngine.setInstance(pane.inst());
        }
        // The permission is checked on every tap, so a permission revoked in system settings is
        // asked for again here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Arm the pending talk; the permission callback starts the mic.
            pendingVoiceTalk = true;
            permLauncher.launch(new String[]{ Manifest.permission.RECORD_AUDIO });
        } else {
            voiceEngine.talk();
        }
    }

    @Override
    public void onVoiceTurnStarted(String instanceId, boolean converse) {
        // The engine is rebound to the turn's instance, even if a different pane used the mic
        // last.
        KaraInstance inst = store.find(instanceId);
        if (inst != null) voiceEngine.setInstance(inst);
        voiceOwnerId = instanceId;
        voiceTurnPendingConverse = converse;
        // Speech still playing from the last reply and any open mic are stopped before the new
        // turn begins, so the two turns don't overlap.
        voiceEngine.stopSpeaking();
        voiceEngine.stopListening();
        voiceEngine.newTurn();
        voiceEngine.emitState("thinking");
    }

    @Override
    public void feedVoiceText(String instanceId, String text) {
        // With a null owner, text goes to whatever instance the engine is bound to. A different
        // owner causes a rebind to this instance first, and that instance becomes the owner.
        if (voiceOwnerId != null && !voiceOwnerId.equals(instanceId)) {
            KaraInstance inst = store.find(instanceId);
            if (inst != null) voiceEngine.setInstance(inst);
            voiceOwnerId = instanceId;
        }
        voiceEngine.feedText(text);
    }

    /**
     * The instance id is ignored; whatever text the engine holds is flushed for its current
     * binding.
     */
    @Override public void flushVoiceText(String instanceId) { voiceEngine.flushText(); }

    @Override
    public void onVoiceFiller(String instanceId, boolean longThinking) {
        // The filler is spoken with the voice of the instance that asked for it, and the owner is
        // left unchanged.
        KaraInstance inst = store.find(instanceId);
        if (inst != null) voiceEngine.setInstance(inst);
        voiceEngine.sayFiller(longThinking);
    }

    @Override
    public void speakBrief(String instanceId, String text) {
        KaraInstance inst = store.find(instanceId);
        if (inst != null) voiceEngine.setInstance(inst);
        voiceOwnerId = instanceId;
        // A brief spoken line never chains into conversation, so the pending-converse flag is
        // cleared.
        voiceTurnPendingConverse = false;
        voiceEngine.speakBrief(text);
    }

    @Override public void stopSpeaking() {
        voiceTurnPendingConverse = false;
        if (voiceEngine != null) {
            voiceEngine.stopSpeaking();
            voiceEngine.emitState("idle");
        }
    }

    @Override
    public void onVoiceTurnFinished(String instanceId, boolean converse) {
        // When the engine is idle, the voice bar goes back to idle and the idle decision runs right
        // away. Otherwise it waits for a later onSpeechIdle call.
        voiceTurnPendingConverse = converse;
        if (!voiceEngine.isSpeaking()) { voiceEngine.emitState("idle"); onSpeechIdle(); }
    }

    @Override
    public void onVoiceState(String state, String label) {
        // The target is the pane that started the mic, else the last owner's pane, else the active
        // instance's pane. panes.get returns null for a pane never built, and then nothing
        // updates.
        ChatPane target = voicePane != null ? voicePane
                : (voiceOwnerId != null ? panes.get(voiceOwnerId) : activePane());
        if (target != null) target.updateVoiceBar(state, label);
    }

    @Override
    public void onCaption(String text) {
        ChatPane target = voicePane != null ? voicePane
                : (voiceOwnerId != null ? panes.get(voiceOwnerId) : activePane());
        if (target != null) target.updateCaption(text);
    }

    @Override
    public void onTranscript(String text, boolean chainVoice) {
        // Transcripts skip voiceOwnerId: they go to the pane the mic was started from, else the
        // active pane.
        ChatPane target = voicePane != null ? voicePane : activePane();
        if (target != null) target.sendText(text, chainVoice);
    }

    @Override
    public void onGoQuiet() {
        voiceTurnPendingConverse = false;
        ChatPane target = voicePane != null ? voicePane : activePane();
        if (target != null) target.clearVoiceTurn();
    }

    /** The voice loop's idle point: chain, or settle to wake-mode. */
    @Override
    public void onSpeechIdle() {
        // Example: hands-free on, Chat tab, pane not busy, converse requested and 0 pending gives
        // converse(true). The same with 2 pending gives startWake(). A busy pane or another tab
        // does nothing.
        ChatPane target = voicePane != null ? voicePane : activePane();
        boolean busy = target != null && target.isBusy();
        boolean queued = target != null && hub.pendingCount(target.instanceId) > 0;
        if (!busy && voiceTurnPendingConverse && voiceEngine.isHandsFree()
                && !queued && "chat".equals(currentTab)) {
            // Hands-free chain: continue the conversation.
            voiceEngine.converse(true);
        } else if (!busy && "chat".equals(currentTab) && voiceEngine.isHandsFree()) {
            // Chain off, or something is pending: back to wake.
            voiceEngine.startWake();
        }
    }

    /**
     * Null when there is no instance, or when renderStage has not yet built a pane for the active
     * one.
     */
    private ChatPane activePane() {
        KaraInstance a = active();
        return a != null ? panes.get(a.id) : null;
    }

    /** Tap-to-attach from a pane: remember the pane, open the system picker,
     *  and deliver the chosen file back to it. */
    @Override
    public void startAttach(ChatPane pane) {
        // The pane is remembered before launch because the result arrives later in
        // attachLauncher's callback.
        attachPane = pane;
        try {
            attachLauncher.launch(new String[]{ "*/*" });
        } catch (Exception e) {
            attachPane = null;
            Toast.makeText(this, "No file picker available.", Toast.LENGTH_LONG).show();
        }
    }

    private void readAndAttachUri(ChatPane pane, Uri uri) {
        // The type and display name are read on the UI thread before the copy. getType may return
        // null, and a failed or empty name query keeps the name "attachment".
        final String mime = getContentResolver().getType(uri);
        String name = "attachment";
        try (android.database.Cursor c = getContentResolver().query(
                uri, new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && c.getString(idx) != null) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        final String fileName = name;
        // The copy runs on a plain thread so a large read does not block the UI. Every outcome is
        // posted back with runOnUiThread, because the pane and Toasts must be used on the main
        // thread.
        new Thread(() -> {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is == null) {
                    runOnUiThread(() -> Toast.makeText(this, "Could not open file.", Toast.LENGTH_SHORT).show());
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int total = 0, r;
                // The loop stops when read returns -1 at end of stream.
                while ((r = is.read(buf)) > 0) {
                    total += r;
                    // The limit is 15 × 1024 × 1024 = 15,728,640 bytes. It is checked before the
                    // chunk is written, so a file one byte over is rejected and the partial buffer
                    // is thrown away.
                    if (total > 15 * 1024 * 1024) {
                        runOnUiThread(() -> Toast.makeText(this, "File is too large (15 MB max).", Toast.LENGTH_LONG).show());
                        return;
                    }
                    out.write(buf, 0, r);
                }
                final byte[] bytes = out.toByteArray();
                // The pane receives the whole file as one in-memory byte array, together with the
                // name and type read earlier.
                runOnUiThread(() -> pane.addAttachment(fileName, mime, bytes));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Read error: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    public void editInstance(String id) {
        // An id no longer in the store opens the instance list instead.
        KaraInstance inst = store.find(id);
        if (inst != null) showEditInstanceDialog(inst, false);
        else showInstancesDialog();
    }

    @Override
    public void openPanel(KaraInstance inst) {
        Intent i = new Intent(this, WebPanelActivity.class);
        // Uses the same "instance_id" extra key that handleIntent reads in this activity.
        i.putExtra("instance_id", inst.id);
        startActivity(i);
    }

    @Override
    public void onInstanceChanged() {
        KaraInstance a = active();
        renderTabs();
        for (ChatPane p : panes.values()) p.refreshHeader();
        // An active instance with neither a token nor an address opens its editor at once.
        if (a != null && (a.token == null || a.token.isEmpty()) && !a.hasUrl()) {
            showEditInstanceDialog(a, false);
        }
    }

    // -------------------------------------------------------------------------
    // Bottom nav
    // -------------------------------------------------------------------------

    private void buildBottomNav() {
        // Clearing first lets the bar be built again. Each cell's tag is its tab id, which
        // styleNav compares with currentTab.
        bottomNav.removeAllViews();
        for (String[] t : TABS) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setTag(t[0]);
            cell.setContentDescription(t[2]);

            TextView icon = new TextView(this);
            icon.setText(t[1]);
            icon.setTextSize(18);
            icon.setGravity(Gravity.CENTER);
            TextView label = new TextView(this);
            label.setText(t[2]);
            label.setTextSize(11);
            label.setGravity(Gravity.CENTER);
            cell.addView(icon);
            cell.addView(label);

            // The lambda captures this row's t, so each cell opens its own tab.
            cell.setOnClickListener(v -> showTab(t[0]));

            // Width 0 with weight 1 splits the bar into five equal cells.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            bottomNav.addView(cell, p);
        }
        styleNav();
    }

    private void styleNav() {
        for (int i = 0; i < bottomNav.getChildCount(); i++) {
            LinearLayout cell = (LinearLayout) bottomNav.getChildAt(i);
            // The current tab's cell is drawn in the accent colour and all the others in the muted
            // colour.
            int col = getColor(currentTab.equals(cell.getTag()) ? R.color.kara_accent : R.color.kara_muted);
            for (int j = 0; j < cell.getChildCount(); j++) {
                ((TextView) cell.getChildAt(j)).setTextColor(col);
            }
        }
    }

    void showTab(String id) {
        boolean wasChat = "chat".equals(currentTab);
        currentTab = id;
        styleNav();
        // The chat branch only swaps visibility; renderStage manages the chat panes, so switching
        // tabs never rebuilds them.
        boolean chat = "chat".equals(id);
        chatTab.setVisibility(chat ? View.VISIBLE : View.GONE);
        otherTab.setVisibility(chat ? View.GONE : View.VISIBLE);
        // Coming back to Chat does for voice what onResume does; leaving it stops listening as
        // onPause does.
        if (chat) { if (!wasChat) resumeVoice(); return; }
        if (wasChat) pauseVoice();

        // Only one single pane is attached at a time. refresh runs on every visit so the pane
        // follows the current active instance.
        otherTab.removeAllViews();
        View v;
        switch (id) {
            case "crew":
                if (crewPane == null) crewPane = new CrewPane(this, this);
                crewPane.refresh();
                v = crewPane; break;
            case "brain":
                if (brainPane == null) brainPane = new BrainPane(this, this);
                brainPane.refresh();
                v = brainPane; break;
            case "desk":
                if (deskPane == null) deskPane = new DeskPane(this, this);
                deskPane.refresh();
                v = deskPane; break;
            // Any id other than chat, crew, brain or desk lands here and shows Settings.
            default:
                if (settingsPane == null) settingsPane = new SettingsPane(this, this);
                settingsPane.refresh();
                v = settingsPane;
        }
        // The same pane survives re-entry: pull it out of any old parent first.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        otherTab.addView(v, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    String currentTab() { return currentTab; }

    @Override public KaraInstance activeInstance() { return active(); }

    @Override
    public void askInChat(String text) {
        // Leaving Both mode first means only the active instance's pane is on the stage before the
        // prefill. The text is dropped when there is no instance or no pane.
        store.setSplitMode(false);
        showTab("chat");
        renderAll();
        KaraInstance a = active();
        ChatPane cp = a != null ? panes.get(a.id) : null;
        if (cp != null) cp.prefill(text);
    }

    /**
     * Both full-screen and full-web open the same panel activity.
     */
    @Override public void openFullScreen(KaraInstance inst) { openPanel(inst); }
    @Override public void openFullWeb(KaraInstance inst)    { openPanel(inst); }
    @Override public void openInstancesManager()            { showInstancesDialog(); }
    @Override public void onApprovalAnswered()              { renderTabs(); }
    /**
     * Only that instance's pane header, if the pane exists, and the strip are refreshed.
     */
    @Override public void onSignedOut(String instanceId) {
        ChatPane cp = panes.get(instanceId);
        if (cp != null) cp.refreshHeader();
        renderTabs();
    }

    // -------------------------------------------------------------------------
    // Instance strip + stage
    // -------------------------------------------------------------------------

    private KaraInstance active() {
        // Falls back to the first stored instance when the saved id is missing or unknown, and
        // does not write that choice back. Returns null only when the store is empty.
        KaraInstance a = store.find(store.getActiveId());
        if (a == null) {
            List<KaraInstance> all = store.list();
            a = all.isEmpty() ? null : all.get(0);
        }
        return a;
    }

    private void renderAll() {
        renderTabs();
        renderStage();
    }

    private void renderTabs() {
        instanceTabs.removeAllViews();
        boolean split = store.isSplitMode();
        KaraInstance active = active();

        btnSplit.setBackgroundResource(split ? R.drawable.bg_pill_active : R.drawable.bg_pill_idle);
        btnSplit.setTextColor(Color.parseColor(split ? "#1b1303" : "#e9edf3"));

        for (KaraInstance inst : store.list()) {
            Button b = new Button(this);
            // In Both mode no button is highlighted, not even the active instance's.
            boolean selected = !split && active != null && inst.id.equals(active.id);
            String state = hub.state(inst.id);
            // The state chooses the mark first: connected, offline and auth each have a fixed one.
            // Any other state shows a half mark when an address exists, else a plus.
            String dot = "connected".equals(state) ? "●"
                    : "offline".equals(state) ? "○"
                    : "auth".equals(state) ? "🔑"
                    : inst.hasUrl() ? "◐" : "＋";
            // The count is added only when positive. For example, 3 pending on "PC" while
            // connected gives "● PC (3)".
            int pending = hub.pendingCount(inst.id);
            b.setText(dot + " " + inst.name + (pending > 0 ? " (" + pending + ")" : ""));
            b.setAllCaps(false);
            b.setTextSize(12.5f);
            b.setMinWidth(0);
            b.setPadding(dp(14), 0, dp(14), 0);
            b.setBackgroundResource(selected ? R.drawable.bg_pill_active : R.drawable.bg_pill_idle);
            // A selected button uses fixed dark text on the active pill. Unselected text is
            // coloured by state: ok, warn, or plain text.
            b.setTextColor(selected ? Color.parseColor("#1b1303")
                    : getColor("connected".equals(state) ? R.color.kara_ok
                    : ("offline".equals(state) ? R.color.kara_warn : R.color.kara_text)));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
            lp.setMarginEnd(dp(6));
            b.setLayoutParams(lp);

            b.setOnClickListener(v -> {
                // An instance without an address opens the editor instead of becoming active.
                if (!inst.hasUrl()) { showEditInstanceDialog(inst, false); return; }
                store.setSplitMode(false);
                store.setActiveId(inst.id);
                // Showing the current tab again re-runs refresh on a non-chat pane, so it follows
                // the new instance.
                showTab(currentTab);  // refresh the current tab for the new instance
                renderAll();
            });
            b.setOnLongClickListener(v -> { showEditInstanceDialog(inst, false); return true; });
            instanceTabs.addView(b);
        }

    }

    private void renderStage() {
        stageContainer.removeAllViews();
        boolean split = store.isSplitMode();

        // Which instances fill the columns.
        List<KaraInstance> columns = new ArrayList<>();
        // Both takes the first two enabled instances that have an address, in store order.
        // Disabled ones are skipped even when they have an address.
        if (split) {
            for (KaraInstance c : store.list()) {
                if (c.enabled && c.hasUrl() && columns.size() < 2) columns.add(c);
            }
            // With fewer than two, split is switched off in the store, the strip is redrawn, and
            // rendering continues on the single-instance path below.
            if (columns.size() < 2) {
                Toast.makeText(this, "Add a second instance with an address to use Both.", Toast.LENGTH_LONG).show();
                store.setSplitMode(false);
                split = false;
                columns.clear();
                renderTabs();
            }
        }
        if (!split) {
            KaraInstance a = active();
            // The stage is hidden and the setup card shown, titled with the instance's name when
            // one exists.
            if (a == null || !a.hasUrl()) {
                stageContainer.setVisibility(View.GONE);
                emptySetupCard.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.emptyTitle)).setText(
                    a != null ? "Connect " + a.name : "Connect a Kara instance");
                return;
            }
            columns.add(a);
        }
        emptySetupCard.setVisibility(View.GONE);
        stageContainer.setVisibility(View.VISIBLE);

        // Split mode follows the orientation: portrait stacks the columns
        // top/bottom, landscape lays them out left/right side by side.
        boolean landscape = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Only split mode in landscape is horizontal. A single pane is always laid out vertically,
        // which makes no visible difference with one child.
        stageContainer.setOrientation(split && landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        for (int i = 0; i < columns.size(); i++) {
            KaraInstance c = columns.get(i);
            // Separators appear only between columns, which happens only in split mode, so
            // landscape alone decides their shape.
            if (i > 0) {
                View sep = new View(this);
                sep.setBackgroundColor(getColor(R.color.kara_accent));
                stageContainer.addView(sep,
                    landscape
                        ? new LinearLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT)
                        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
            }
            // A pane is built once per instance id and kept in panes, so its stream survives
            // re-renders and mode switches.
            ChatPane cp = panes.get(c.id);
            if (cp == null) {
                cp = new ChatPane(this, c.id, this);
                panes.put(c.id, cp);
            }
            // A pane that still has a parent is detached first, because a view cannot be added to
            // a second parent.
            if (cp.getParent() instanceof ViewGroup) ((ViewGroup) cp.getParent()).removeView(cp);
            // A single pane fills the stage; split mode gives each column an
            // equal weight along the stage orientation.
            LinearLayout.LayoutParams lp = !split
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : landscape
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            stageContainer.addView(cp, lp);
            // The header is refreshed on every render so it reflects current instance details.
            cp.refreshHeader();
        }
    }

    // -------------------------------------------------------------------------
    // Manage instances
    // -------------------------------------------------------------------------

    private void showInstancesDialog() {
        // The list is read once, and the last label is the add entry, so which == list.size()
        // means "add".
        List<KaraInstance> list = store.list();
        String[] labels = new String[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            KaraInstance c = list.get(i);
            labels[i] = c.badgePrefix() + " · " + c.name + (c.hasUrl() ? "  (" + c.url + ")" : "  (no address)");
        }
        labels[list.size()] = "+ Add a Kara instance (Windows / Linux)";

        new AlertDialog.Builder(this)
            .setTitle("Kara instances")
            .setItems(labels, (dialog, which) -> {
                if (which == list.size()) {
                    // The id comes from the current time in milliseconds. The blank instance is
                    // stored only when Save succeeds in the editor.
                    KaraInstance blank = new KaraInstance(
                        "inst_" + System.currentTimeMillis(), "New Kara", "windows", "", "", true);
                    showEditInstanceDialog(blank, true);
                } else {
                    showEditInstanceDialog(list.get(which), false);
                }
            })
            .setNegativeButton("Close", null)
            .show();
    }

    private void showEditInstanceDialog(KaraInstance existing, boolean isNew) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        form.setPadding(pad, dp(12), pad, dp(4));

        final EditText nameInput = new EditText(this);
        nameInput.setHint("Name (e.g. Windows PC)");
        nameInput.setText(existing.name);
        form.addView(nameInput);

        final Spinner typeSpinner = new Spinner(this);
        final String[] typeOptions = new String[]{"windows", "linux", "custom"};
        typeSpinner.setAdapter(new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_dropdown_item, typeOptions));
        // A type other than linux or windows, including null, selects custom (index 2).
        typeSpinner.setSelection("linux".equals(existing.type) ? 1
            : "windows".equals(existing.type) ? 0 : 2);
        form.addView(typeSpinner);

        final EditText urlInput = new EditText(this);
        urlInput.setHint("Address, e.g. http://192.168.1.50:7777");
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setText(existing.url);
        form.addView(urlInput);

        TextView help = new TextView(this);
        help.setText("Windows PC: in Kara on the PC open Settings → Phone App & Connections, "
            + "turn on LAN access and copy the address shown there.");
        help.setTextSize(12);
        form.addView(help);

        final TextView probeStatus = new TextView(this);
        probeStatus.setTextSize(12.5f);
        probeStatus.setPadding(0, dp(6), 0, 0);
        form.addView(probeStatus);

        final CheckBox enabled = new CheckBox(this);
        enabled.setText("Stay connected in the background (alerts and approvals)");
        enabled.setChecked(existing.enabled);
        form.addView(enabled);

        // Save gets a null listener here and a real one after show(), so the dialog stays open
        // while the probe runs and after a failed probe.
        AlertDialog.Builder db = new AlertDialog.Builder(this)
            .setTitle(isNew ? "Add a Kara instance" : "Edit " + existing.name)
            .setView(form)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null);

        // Delete is offered only for existing instances, and only while another instance remains.
        if (!isNew && store.list().size() > 1) {
            db.setNeutralButton("Delete", (d, which) -> {
                new AlertDialog.Builder(this)
                    .setTitle("Delete " + existing.name + "?")
                    .setMessage("This removes it from the phone app only. Kara itself is not touched.")
                    .setPositiveButton("Delete", (d2, w2) -> {
                        // Teardown order: close the hub connection, drop and detach the cached
                        // pane and its hub listener, remove the instance from the store, then sync
                        // and redraw. If it was active, active() falls back to the first remaining
                        // instance.
                        hub.close(existing.id);
                        ChatPane cp = panes.remove(existing.id);
                        if (cp != null) hub.removeListener(cp);
                        if (cp != null && cp.getParent() instanceof ViewGroup) {
                            ((ViewGroup) cp.getParent()).removeView(cp);
                        }
                        store.remove(existing.id);
                        hub.sync();
                        renderAll();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            });
        }

        AlertDialog dialog = db.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String url = KaraInstance.normalizeUrl(urlInput.getText().toString());
            // An empty normalized address stops here with a prompt, and no probe runs.
            if (url.isEmpty()) { probeStatus.setText("Enter the address first."); return; }
            probeStatus.setText("Checking " + url + " …");
            KaraApi.probe(url, (doc, err) -> {
                if (err != null) {
                    probeStatus.setText("✗ " + err + "\nSave anyway? Tap Save again.");
                    urlInput.setTag("forced");
                    // First failure only warns; a second Save with a failing probe saves anyway.
                    if (!"forcedOnce".equals(probeStatus.getTag())) {
                        // The flag is stored in probeStatus's tag, so it lasts only for this
                        // dialog and is never cleared. Once set, every later failing Save goes
                        // through.
                        probeStatus.setTag("forcedOnce");
                        return;
                    }
                }
                // Compared before url is overwritten. A changed address clears the token, so a
                // token from the old address is not reused.
                boolean urlChanged = !url.equals(existing.url);
                // A blank or whitespace-only name is saved as "Kara".
                existing.name = nameInput.getText().toString().trim().isEmpty()
                    ? "Kara" : nameInput.getText().toString().trim();
                // The spinner position indexes the same array the adapter shows, so the saved type
                // is always one of the three options.
                existing.type = typeOptions[typeSpinner.getSelectedItemPosition()];
                existing.url = url;
                existing.enabled = enabled.isChecked();
                if (urlChanged) existing.token = "";
                store.upsert(existing);
                // Saving makes this instance active and leaves Both mode, so it opens on the full
                // stage.
                store.setActiveId(existing.id);
                store.setSplitMode(false);
                // A probe reply in setup mode only adds a warning; the save still goes ahead.
                if (doc != null && doc.optBoolean("setupMode")) {
                    Toast.makeText(this,
                        "This Kara has no account yet. Finish setup on that computer first.",
                        Toast.LENGTH_LONG).show();
                }
                // Reconnects with the saved fields, including the cleared token when the address
                // changed.
                hub.reconnect(existing.id);
                ChatPane cp = panes.get(existing.id);
                if (cp != null) cp.refreshHeader();
                // The dialog closes only on the save path; a first failed probe leaves it open.
                dialog.dismiss();
                renderAll();
            });
        });
    }

    /**
     * Converts dp to pixels with the screen density. Example: dp(14) at density 2.75 gives
     * round(38.5) = 39 pixels.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
