/*
 * Builds and runs one instance's chat screen as a single vertical view, stacked as header, log
 * (with a sign-in card laid over it), approval card, attachment chips, live caption, wake-word bar
 * and composer. From its first attach to a window it listens to the shared hub, keeps only events
 * for its own instanceId, and drops events tagged with another session. Streamed text grows one
 * reply bubble, tool events add and then update status rows, and done, aborted or error end the
 * turn.
 * Outgoing chat and abort messages go through the hub, while sign-in, uploads, the agent list and
 * past sessions go through KaraApi callbacks. Speech, attachments, panels and instance edits are
 * handed to the Host.
 */
package com.sollalio.harness;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat for one core instance: its own log, session, and header, all
 * driven by the shared {@link KaraHub} connection.
 */
public class ChatPane extends LinearLayout implements KaraHub.Listener {
  /**
   * Cap on child views in the log. add() drops the oldest rows past this count, so a long chat
   * keeps only its latest 300 bubbles and rows.
   */
  private static final int MAX_ROWS = 300;

  /**
   * Callbacks into the screen that holds this pane. The pane never owns the voice engine or
   * pickers; it only reports turns and asks for actions through these methods.
   */
  public interface Host {
    void startVoice(ChatPane pane);

    void startAttach(ChatPane pane);

    /**
     * May return null. Every caller in this pane checks, and falls back to the "speak" or
     * "handsfree" preference when it is null.
     */
    KaraVoiceEngine voiceEngine();

    /** Called when a turn ends; the flag says whether a reply is expected from the user. */
    void onVoiceTurnFinished(String instanceId, boolean expectReply);

    /**
     * Called at most once per turn from tool_start, always with still set to false.
     */
    void onVoiceFiller(String instanceId, boolean still);

    /**
     * Called when speaking is switched off and when the user aborts a turn.
     */
    void stopSpeaking();

    /**
     * Used both for spoken approval prompts and for the long-press brief on a reply bubble.
     */
    void speakBrief(String instanceId, String text);

    /**
     * Only called when the instance is still found in the store.
     */
    void openPanel(KaraInstance instance);

    /**
     * Reached from the link at the foot of the sign-in card.
     */
    void editInstance(String instanceId);

    /** Called after this pane changed the instance's state (sign-in, approval answers). */
    void onInstanceChanged();

    /**
     * Called from sendText only after the hub accepted the message, just before the user's bubble
     * is added.
     */
    void onVoiceTurnStarted(String instanceId, boolean voice);

    /**
     * Receives each streamed text chunk of a turn while replies are spoken and the chunk is not
     * marked fast; flushVoiceText follows when the turn ends.
     */
    void feedVoiceText(String instanceId, String chunk);

    void flushVoiceText(String instanceId);
  }

  /**
   * Key for store lookups and the filter on every hub callback, since the hub reports all
   * instances to every listener.
   */
  final String instanceId;

  private final Host host;
  /**
   * Shared connection for all panes; this pane registers as a listener on its first attach and
   * stays registered until the host drops it.
   */
  private final KaraHub hub;
  /**
   * A store of its own per pane. inst() reads from it on every call, so instance edits made
   * elsewhere show up at the next read.
   */
  private final InstanceStore store;
  private final TextView title, status, agentChip, speakBtn;
  private final FrameLayout body;
  private final ScrollView scroll;
  private final LinearLayout log, login, approval;
  private final HorizontalScrollView attachStrip;
  private final LinearLayout attachChips;
  private final TextView liveCaption;
  private final View voiceDot;
  private final TextView voiceLabel;
  private final android.widget.Switch wakeSwitch;
  private final TextView attachBtn;
  private final android.widget.ImageButton micBtn;
  private final EditText input;
  private final Button sendBtn;

  /**
   * Null until a session or text event supplies one, or a past chat is opened. While null, the
   * filter in onEvent lets events from any session through.
   */
  private String sessionId;
  private String selectedAgent; // sent as the chat message's "agent"; null means Kara
  /**
   * Upload ids waiting for the next send. They are cleared only after a send the hub accepted, so
   * a failed send keeps them staged.
   */
  private final java.util.List<PendingAttachment> pendingAttachments = new java.util.ArrayList<>();
  /**
   * Server-side id sent in attachments[], plus the display name shown on the chip.
   */
  private static final class PendingAttachment { final String id, name; PendingAttachment(String i, String n){id=i;name=n;} }
  /**
   * busy runs from a successful send until a terminal event or a non-connected state. attached
   * guards against counting the pane as visible twice. voiceTurn marks a turn started by voice.
   * fillerSpoken limits the filler to one per turn.
   */
  private boolean busy, attached, speakReplies, voiceTurn, fillerSpoken;
  /**
   * Bubble that incoming text is appended to. Setting it to null makes the next text chunk open a
   * fresh bubble.
   */
  private TextView curReply;
  /**
   * Raw text of the current reply, markers included. It is reset when a turn is sent and when a new
   * reply bubble is created, so it is empty until the turn's first text.
   */
  private final StringBuilder curRaw = new StringBuilder();
  /**
   * Tool rows by tool-call id, so tool_end can restyle the row that tool_start created.
   */
  private final java.util.Map<String, TextView> tools = new java.util.HashMap<>();

  public ChatPane(Context ctx, String instanceId, Host host) {
    super(ctx);
    this.instanceId = instanceId;
    this.host = host;
    hub = KaraHub.get(ctx);
    store = new InstanceStore(ctx);
    // Starts from the saved preference (default on); syncVoicePrefs later overrides it from the
    // voice engine.
    speakReplies = SettingsPane.prefs(ctx).getBoolean("speak", true);
    setOrientation(VERTICAL);
    setBackgroundColor(c(R.color.kara_bg));

    // Header: name, status, and the per-core controls.
    LinearLayout head = new LinearLayout(ctx);
    head.setOrientation(HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(dp(12), dp(6), dp(6), dp(6));
    head.setBackgroundColor(c(R.color.kara_surface));
    LinearLayout titles = new LinearLayout(ctx);
    titles.setOrientation(VERTICAL);
    title = text(ctx, "", 15, c(R.color.kara_text));
    title.setTypeface(Typeface.DEFAULT_BOLD);
    status = text(ctx, "", 11.5f, c(R.color.kara_muted));
    titles.addView(title);
    titles.addView(status);
    // Weight 1 on a zero width lets the titles take the free space, pushing the chip and buttons
    // to the right edge.
    head.addView(titles, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Talk-to-agent picker: "Kara" is the default; tapping picks another agent for the next messages.
    agentChip = text(ctx, "🤖 Kara ▾", 12, c(R.color.kara_accent));
    agentChip.setPadding(dp(9), dp(4), dp(9), dp(4));
    agentChip.setBackground(round(c(R.color.kara_surface2), c(R.color.kara_accent)));
    agentChip.setContentDescription("Choose agent");
    agentChip.setOnClickListener(v -> showAgentPicker());
    LayoutParams achip = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    achip.setMarginEnd(dp(4));
    head.addView(agentChip, achip);
    // Label reflects the starting value and is flipped by the handler below.
    speakBtn = headBtn(ctx, speakReplies ? "🔊" : "🔇", "Speak replies");
    // With an engine present the engine stores the choice; otherwise it goes straight to
    // preferences. Switching off also cuts any speech in progress.
    speakBtn.setOnClickListener(v -> {
      speakReplies = !speakReplies;
      var eng = host.voiceEngine();
      if (eng != null) eng.setSpeakReplies(speakReplies);
      else SettingsPane.prefs(getContext()).edit().putBoolean("speak", speakReplies).apply();
      speakBtn.setText(speakReplies ? "🔊" : "🔇");
      if (!speakReplies) host.stopSpeaking();
    });
    TextView chatsBtn = headBtn(ctx, "☰", "Chats");
    chatsBtn.setOnClickListener(v -> showSessions());
    TextView newBtn = headBtn(ctx, "＋", "New chat");
    newBtn.setOnClickListener(v -> newChat());
    TextView paneBtn = headBtn(ctx, "⧉", "Screen, settings and other panels");
    // Does nothing when the instance is no longer in the store.
    paneBtn.setOnClickListener(v -> {
      KaraInstance i = inst();
      if (i != null) host.openPanel(i);
    });
    head.addView(speakBtn);
    head.addView(chatsBtn);
    head.addView(newBtn);
    head.addView(paneBtn);
    addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Body: the chat log, or the sign-in card while logged out.
    body = new FrameLayout(ctx);
    scroll = new ScrollView(ctx);
    // Stretches the log to the viewport height, so a short chat still fills the body.
    scroll.setFillViewport(true);
    log = new LinearLayout(ctx);
    log.setOrientation(VERTICAL);
    log.setPadding(dp(10), dp(8), dp(10), dp(8));
    scroll.addView(log);
    body.addView(scroll);
    // Added after the scroll view, so the FrameLayout draws it on top of the log; refreshHeader
    // toggles its visibility.
    login = buildLogin(ctx);
    body.addView(login);
    // Zero height with weight 1 gives the body whatever height the fixed rows leave over.
    addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // Approval card, below the log.
    approval = new LinearLayout(ctx);
    approval.setOrientation(VERTICAL);
    approval.setPadding(dp(12), dp(10), dp(12), dp(10));
    approval.setBackground(round(c(R.color.kara_surface2), c(R.color.kara_accent)));
    // Hidden until renderApproval finds a pending request.
    approval.setVisibility(GONE);
    LayoutParams alp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    alp.setMargins(dp(8), dp(4), dp(8), dp(4));
    addView(approval, alp);

    // Pending attachments: chips above the composer, tap a chip to drop it before sending.
    attachStrip = new HorizontalScrollView(ctx);
    attachStrip.setHorizontalScrollBarEnabled(false);
    attachStrip.setBackgroundColor(c(R.color.kara_surface));
    attachStrip.setPadding(dp(8), dp(4), dp(8), dp(2));
    attachStrip.setVisibility(GONE);
    attachChips = new LinearLayout(ctx);
    attachChips.setOrientation(HORIZONTAL);
    attachStrip.addView(attachChips);
    addView(attachStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Live speech-to-text caption, hidden while empty.
    liveCaption = text(ctx, "", 13.5f, c(R.color.kara_live));
    liveCaption.setBackgroundColor(c(R.color.kara_surface));
    liveCaption.setPadding(dp(12), dp(4), dp(12), dp(2));
    liveCaption.setVisibility(GONE);
    addView(liveCaption, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Wake-word strip: the voice engine's state readout plus the hands-free toggle.
    LinearLayout wakeBar = new LinearLayout(ctx);
    wakeBar.setOrientation(HORIZONTAL);
    wakeBar.setGravity(Gravity.CENTER_VERTICAL);
    wakeBar.setBackgroundColor(c(R.color.kara_surface));
    wakeBar.setPadding(dp(12), dp(5), dp(10), dp(3));
    voiceDot = new View(ctx);
    voiceDot.setBackground(round(c(R.color.kara_muted), 0));
    LayoutParams dlp = new LayoutParams(dp(9), dp(9));
    dlp.setMarginEnd(dp(8));
    wakeBar.addView(voiceDot, dlp);
    voiceLabel = text(ctx, "Tap the mic to talk", 12, c(R.color.kara_muted));
    wakeBar.addView(voiceLabel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView wakeTag = text(ctx, "Wake word", 11.5f, c(R.color.kara_muted));
    wakeTag.setPadding(0, 0, dp(4), 0);
    wakeBar.addView(wakeTag);
    wakeSwitch = new android.widget.Switch(ctx);
    wakeSwitch.setContentDescription("Wake word hands-free");
    // Initial state comes from the engine when there is one, otherwise from the "handsfree"
    // preference (default on).
    var engine = host.voiceEngine();
    wakeSwitch.setChecked(engine != null ? engine.isHandsFree()
        : SettingsPane.prefs(ctx).getBoolean("handsfree", true));
    wakeSwitch.setOnCheckedChangeListener((b, on) -> {
      var eng = host.voiceEngine();
      // The engine is pointed at this pane's instance before hands-free changes, so the wake word
      // serves the pane where it was toggled.
      if (eng != null) { eng.setInstance(inst()); eng.setHandsFree(on); }
      else SettingsPane.prefs(getContext()).edit().putBoolean("handsfree", on).apply();
    });
    wakeBar.addView(wakeSwitch);
    addView(wakeBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Composer.
    LinearLayout compose = new LinearLayout(ctx);
    compose.setOrientation(HORIZONTAL);
    compose.setGravity(Gravity.CENTER_VERTICAL);
    compose.setPadding(dp(8), dp(6), dp(8), dp(8));
    compose.setBackgroundColor(c(R.color.kara_surface));
    // Attach sits left of the mic and hands the pick to the host.
    attachBtn = text(ctx, "📎", 18, c(R.color.kara_text));
    attachBtn.setGravity(Gravity.CENTER);
    attachBtn.setBackground(round(c(R.color.kara_surface2), 0));
    attachBtn.setContentDescription("Attach file or photo");
    attachBtn.setOnClickListener(v -> host.startAttach(this));
    LayoutParams alp2 = new LayoutParams(dp(40), dp(44));
    alp2.setMarginEnd(dp(5));
    compose.addView(attachBtn, alp2);
    micBtn = new android.widget.ImageButton(ctx);
    micBtn.setImageResource(android.R.drawable.ic_btn_speak_now);
    micBtn.setBackground(round(c(R.color.kara_surface2), 0));
    micBtn.setContentDescription("Talk to Kara");
    micBtn.setOnClickListener(v -> host.startVoice(this));
    compose.addView(micBtn, new LayoutParams(dp(44), dp(44)));
    input = new EditText(ctx);
    input.setHint("Message Kara");
    input.setHintTextColor(c(R.color.kara_muted));
    input.setTextColor(c(R.color.kara_text));
    input.setBackground(round(c(R.color.kara_surface2), 0));
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setMaxLines(5);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    input.setImeOptions(EditorInfo.IME_ACTION_SEND);
    input.setOnEditorActionListener((v, action, e) -> {
      // The keyboard's Send action sends the message instead of inserting a newline.
      if (action == EditorInfo.IME_ACTION_SEND) {
        // While busy the Send key is consumed and does nothing; stopping a turn works only through
        // the Stop button.
        if (!busy) sendText(input.getText().toString(), false);
        return true;
      }
      return false;
    });
    LayoutParams ilp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    ilp.setMargins(dp(6), 0, dp(6), 0);
    compose.addView(input, ilp);
    sendBtn = new Button(ctx);
    sendBtn.setAllCaps(false);
    sendBtn.setText("Send");
    sendBtn.setTextColor(android.graphics.Color.parseColor("#1b1303"));
    sendBtn.setBackground(round(c(R.color.kara_accent), 0));
    sendBtn.setOnClickListener(v -> {
      // The same button is Stop while a turn runs; setBusy swaps its label and colour.
      if (busy) abort();
      else sendText(input.getText().toString(), false);
    });
    compose.addView(sendBtn, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
    addView(compose, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Sets the title, status and sign-in card before the pane is attached, so the first frame
    // matches the stored instance.
    refreshHeader();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Attach can happen again after a detach; the flag raises the hub's count of screens watching
    // this instance once per attached period. addListener ignores a listener already added.
    if (!attached) {
      attached = true;
      hub.addListener(this);
      hub.setVisible(instanceId, true);
      refreshHeader();
      renderApproval();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // The hub learns the pane is hidden, but the pane keeps its listener off the stage, so a turn
    // still streaming lands; the host removes it when it drops the pane or is destroyed.
    if (attached) {
      hub.setVisible(instanceId, false);
      attached = false;
    }
    super.onDetachedFromWindow();
  }

  KaraInstance inst() {
    // Can return null if the instance was removed; every caller checks before use.
    return store.find(instanceId);
  }

  // ---- KaraHub listener -------------------------------------------------

  @Override
  public void onState(String id, String state) {
    if (!id.equals(instanceId)) return;
    // Any state other than connected clears busy so the button returns to Send. This does not call
    // endTurn, so the host gets no turn-finished callback here. Busy is cleared before the header
    // is redrawn, so the status line drops its " · working" suffix too.
    if (!"connected".equals(state)) setBusy(false);
    refreshHeader();
  }

  @Override
  public void onEvent(String id, JSONObject ev) {
    if (!id.equals(instanceId)) return;
    String type = ev.optString("type");
    String sess = ev.optString("sessionId", "");
    // Approvals belong to the instance, not the session, so the card is redrawn before the session
    // filter can drop the event.
    if ("approval_request".equals(type) || "approval_result".equals(type) || "hello".equals(type)) renderApproval();
    // Approval requests are announced aloud when replies are spoken, whatever session they belong to.
    if ("approval_request".equals(type) && speakReplies) host.speakBrief(instanceId, "I need your OK to use " + ev.optString("tool") + ".");
    // Drops events tagged with another session, except "session" events. Example: viewing session
    // "a", a text event for "b" is dropped. Events with no sessionId, or arriving while this pane
    // has none, always pass.
    if (!sess.isEmpty() && sessionId != null && !sess.equals(sessionId) && !"session".equals(type)) return;
    // Relayed events get their own bubble and never touch curReply, busy or the voice state.
    if (ev.optBoolean("relay")) { relay(ev); return; }
    switch (type) {
      // Only the first session id is adopted; later session events leave the current one alone.
      case "session": if (sessionId == null) sessionId = sess; break;
      case "thinking": status.setText("Kara is thinking…"); break;
      case "text": {
        // Also adopts the session from text, in case no session event arrived first.
        if (sessionId == null && !sess.isEmpty()) sessionId = sess;
        if (curReply == null) { curReply = bubble(false, ""); curRaw.setLength(0); }
        String chunk = ev.optString("text");
        curRaw.append(chunk);
        // Hide the [SPOKEN] markers; the raw text stays in the tag.
        String shown = curRaw.toString().replaceAll("(?i)\\[/?SPOKEN\\]", "");
        curReply.setText(Md.render(shown));
        curReply.setTag(curRaw.toString());
        // Fast chunks are displayed but not passed to the voice pipeline.
        if (speakReplies && !ev.optBoolean("fast")) host.feedVoiceText(instanceId, chunk);
        stick();
        break;
      }
      case "tool_start": {
        // Non-string input is shown as String.valueOf of the JSON value, then clipped to 90
        // characters plus an ellipsis.
        String inp = ev.opt("input") instanceof String ? ev.optString("input") : String.valueOf(ev.opt("input"));
        TextView tv = row("⚙ " + ev.optString("tool") + "  " + clip(inp, 90), 12, c(R.color.kara_muted));
        // A repeated tool id replaces the earlier row in the map, and only the newer row gets
        // updated at tool_end.
        tools.put(ev.optString("id"), tv);
        // In a voice turn, ask for a spoken filler the first time a tool fires
        // before any reply text, so a long turn does not sit in silence.
        if (voiceTurn && speakReplies && !fillerSpoken && curRaw.length() == 0) {
          fillerSpoken = true;
          host.onVoiceFiller(instanceId, false);
        }
        curReply = null; // tool rows break the text run
        stick();
        break;
      }
      case "tool_end": {
        // Removing the entry means each row is finished once. substring(2) drops the leading gear
        // and space. Example: "⚙ search  q" with ms 120 becomes "✓ search  q  (120 ms)". An
        // unknown id changes nothing.
        TextView tv = tools.remove(ev.optString("id"));
        if (tv != null) {
          boolean err = ev.optBoolean("isError");
          tv.setText((err ? "✗ " : "✓ ") + tv.getText().toString().substring(2) + "  (" + ev.optLong("ms") + " ms)");
          tv.setTextColor(c(err ? R.color.kara_bad : R.color.kara_ok));
        }
        break;
      }
      case "worker": {
        // Only the start state gets a row; other worker states are ignored here.
        if ("start".equals(ev.optString("state")))
          row("🛠 Worker " + ev.optString("id") + " started: " + ev.optString("title"), 12.5f, c(R.color.kara_live));
        break;
      }
      case "worker_done": {
        // The report gets a bubble of its own, not curReply, so streamed text never joins it; with
        // no tag set, long-press speaks its displayed text.
        TextView tv = bubble(false, "");
        tv.setText(Md.render("**🛠 Worker " + ev.optString("id") + " " + ev.optString("status") + "** · " + ev.optString("title") + "\n\n" + ev.optString("report")));
        stick();
        break;
      }
      case "done": {
        // An absent expectReply flag means no reply is expected.
        boolean expectReply = ev.optBoolean("expectReply", false);
        // The host hears expectReply only through endTurn, which also requires a voice turn.
        endTurn(expectReply);
        break;
      }
      // The turn is ended before the note is added, so the Stop button reverts first.
      case "aborted": endTurn(false); row("Stopped.", 12, c(R.color.kara_muted)); break;
      case "error": endTurn(false); row("⚠ " + ev.optString("message", ev.optString("error")), 13, c(R.color.kara_bad)); break;
      // Text falls back to the "message" key when "text" is missing.
      case "notify": row("🔔 " + ev.optString("text", ev.optString("message")), 13, c(R.color.kara_text)); stick(); break;
      case "tool_denied": case "tool_blocked":
        row("⛔ " + ev.optString("tool") + ": " + ev.optString("reason"), 12.5f, c(R.color.kara_bad)); break;
      case "media_command": {
        // Mirror the core's playback commands into the voice engine's media state.
        var eng = host.voiceEngine();
        if (eng != null) {
          String cmd = ev.optString("command", "");
          // The first flag is true for every command except stop, and the second is true only for
          // pause; any other command leaves the media state untouched.
          if ("load".equals(cmd) || "movie_browser".equals(cmd)) eng.setMediaState(true, false);
          else if ("pause".equals(cmd)) eng.setMediaState(true, true);
          else if ("resume".equals(cmd)) eng.setMediaState(true, false);
          else if ("stop".equals(cmd)) eng.setMediaState(false, false);
        }
        break;
      }
      case "live_view": {
        // This pane does not render the live browser; it points to the Screen panel instead.
        row("🔴 Live browser" + (ev.has("title") ? " (" + ev.optString("title") + ")" : "")
            + " — open ⧉ Panels → Screen to watch.", 12.5f, c(R.color.kara_live));
        break;
      }
    }
  }

  /**
   * Text of a relayed turn in the session we are viewing. It is shown in its own
   * bubble but not spoken, and the pane's own turn state is untouched.
   */
  private TextView relayEl;
  /**
   * Raw relayed text of the current relay bubble. Unlike curRaw, it is rendered without stripping
   * markers and is not stored in a tag.
   */
  private final StringBuilder relayRaw = new StringBuilder();

  private void relay(JSONObject ev) {
    String type = ev.optString("type");
    if ("text".equals(type)) {
      // The first relayed chunk opens a bubble; later chunks grow it until a terminal type
      // arrives.
      if (relayEl == null) { relayEl = bubble(false, ""); relayRaw.setLength(0); }
      relayRaw.append(ev.optString("text"));
      relayEl.setText(Md.render(relayRaw.toString()));
      stick();
    } else if ("done".equals(type) || "aborted".equals(type) || "error".equals(type)) {
      // A terminal relay type only closes the bubble, so the next relayed text starts a new one;
      // other relay types are ignored.
      relayEl = null;
    }
  }

  // ---- actions -----------------------------------------------------------

  /** Puts text into the input box, editable and not sent. */
  public void prefill(String text) {
    // Null becomes empty text. The cursor goes to the end so the user can keep typing.
    input.setText(text == null ? "" : text);
    input.setSelection(input.getText().length());
    input.requestFocus();
  }

  /** Route the next turns to a named agent, or back to Kara (null/"Kara"). */
  public void selectAgent(String name) {
    // Blank, null or any case of "Kara" (after trimming) all map to null. Example: " kara "
    // becomes null and " Scout " becomes "Scout".
    selectedAgent = name == null || name.trim().isEmpty() || "Kara".equalsIgnoreCase(name.trim()) ? null : name.trim();
    agentChip.setText("🤖 " + (selectedAgent == null ? "Kara" : selectedAgent) + " ▾");
    input.setHint("Message " + (selectedAgent != null ? selectedAgent : "Kara"));
  }

  /** Upload a file to the instance and stage its id for the next send. */
  public void addAttachment(String name, String mime, byte[] data) {
    // Uploading needs an address and a non-empty token; otherwise only a toast is shown and
    // nothing is staged.
    KaraInstance inst = inst();
    if (inst == null || !inst.hasUrl() || inst.token == null || inst.token.isEmpty()) {
      android.widget.Toast.makeText(getContext(), "Sign in first before attaching files.", android.widget.Toast.LENGTH_SHORT).show();
      return;
    }
    // A blank or null name falls back to "file.bin".
    String fname = (name != null && !name.trim().isEmpty()) ? name.trim() : "file.bin";
    row("📎 Uploading " + fname + "…", 12, c(R.color.kara_muted));
    KaraApi.uploadFile(inst, fname, mime, data, (resp, err) -> {
      // The upload counts only when the response carries a non-empty id. The chip uses the
      // server's name when given, else the local name. The "Uploading" row stays in the log either
      // way.
      if (err == null && resp != null && !resp.optString("id").isEmpty()) {
        pendingAttachments.add(new PendingAttachment(resp.optString("id"), resp.optString("name", fname)));
        renderAttachments();
      } else {
        row("⚠ Upload failed (" + fname + "): " + (err == null ? "error" : err), 12.5f, c(R.color.kara_bad));
      }
    });
  }

  private void renderAttachments() {
    // The strip is rebuilt from the list each time, so it always matches pendingAttachments.
    attachChips.removeAllViews();
    if (pendingAttachments.isEmpty()) { attachStrip.setVisibility(GONE); return; }
    attachStrip.setVisibility(VISIBLE);
    for (int i = 0; i < pendingAttachments.size(); i++) {
      final int idx = i;
      PendingAttachment pa = pendingAttachments.get(i);
      TextView chip = text(getContext(), "📎 " + clip(pa.name, 22) + " ✕", 12, c(R.color.kara_text));
      chip.setPadding(dp(10), dp(4), dp(10), dp(4));
      chip.setBackground(round(c(R.color.kara_surface2), c(R.color.kara_accent)));
      // Because the strip is rebuilt after each removal, every chip's captured index matches its
      // current position; the bounds check skips an index already past the end.
      chip.setOnClickListener(v -> { if (idx < pendingAttachments.size()) pendingAttachments.remove(idx); renderAttachments(); });
      LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMarginEnd(dp(6));
      attachChips.addView(chip, lp);
    }
  }

  /** Pick who the next turns are addressed to: Kara, or one of the instance's agents. */
  private void showAgentPicker() {
    KaraInstance inst = inst();
    // Only a token is checked here, not the address.
    if (inst == null || inst.token == null || inst.token.isEmpty()) {
      android.widget.Toast.makeText(getContext(), "Sign in first to switch agents.", android.widget.Toast.LENGTH_SHORT).show();
      return;
    }
    KaraApi.crew(inst, (resp, err) -> {
      // labels and names run in parallel, so the dialog's position index picks the matching agent
      // name.
      java.util.List<String> labels = new java.util.ArrayList<>();
      java.util.List<String> names = new java.util.ArrayList<>();
      labels.add("🤖 Kara (Main Agent)");
      names.add(null); // null = Kara
      // A failed or empty response still shows a dialog holding only the Kara row.
      JSONArray list = resp != null ? resp.optJSONArray("agents") : null;
      if (list != null) {
        for (int j = 0; j < list.length(); j++) {
          JSONObject a = list.optJSONObject(j);
          if (a == null) continue;
          String nm = a.optString("name", "").trim();
          // Entries without a name, or named Kara in any case, are skipped so Kara appears once.
          if (nm.isEmpty() || "Kara".equalsIgnoreCase(nm)) continue; // Kara is the default row above
          // A JSON null emoji and a missing emoji both fall back to the robot.
          String em = a.isNull("emoji") ? "🤖" : a.optString("emoji", "🤖");
          String job = a.optString("job", "");
          labels.add(em + " " + nm + (job.isEmpty() ? "" : " — " + clip(job, 36)));
          names.add(nm);
        }
      }
      new android.app.AlertDialog.Builder(getContext())
          .setTitle("Talk to agent")
          .setItems(labels.toArray(new String[0]), (d, which) -> selectAgent(names.get(which)))
          .setNegativeButton("Cancel", null)
          .show();
    });
  }

  public void sendText(String raw, boolean voice) {
    // Null and whitespace-only input count as empty. An empty message goes out only when
    // attachments are staged, using a fixed prompt as its text.
    String text = raw == null ? "" : raw.trim();
    if (text.isEmpty() && pendingAttachments.isEmpty()) return;
    if (text.isEmpty()) text = "Please examine the attached file(s).";
    // The checks return before anything is cleared, so the input text and staged attachments
    // survive a refusal.
    if (!"connected".equals(hub.state(instanceId))) { row("Not connected to " + name() + " yet.", 12.5f, c(R.color.kara_warn)); return; }
    if (busy) { row("Kara is still answering. Tap Stop first, or wait.", 12, c(R.color.kara_muted)); return; }
    // Uploaded attachment ids are sent in the chat message's attachments[].
    StringBuilder bubbleTxt = new StringBuilder();
    if (!pendingAttachments.isEmpty()) {
      // The user's bubble lists the attachment names on one line above the typed text.
      for (PendingAttachment pa : pendingAttachments) bubbleTxt.append("📎 ").append(pa.name).append("  ");
      bubbleTxt.append("\n");
    }
    bubbleTxt.append(text);
    try {
      // The voice flag travels with the message. clientId is built from the current time in
      // milliseconds.
      JSONObject msg = new JSONObject().put("type", "chat").put("text", text).put("voice", voice).put("clientId", "android-" + System.currentTimeMillis());
      if (sessionId != null) msg.put("sessionId", sessionId);
      if (selectedAgent != null) msg.put("agent", selectedAgent);
      if (!pendingAttachments.isEmpty()) {
        JSONArray aids = new JSONArray();
        for (PendingAttachment pa : pendingAttachments) aids.put(pa.id);
        msg.put("attachments", aids);
      }
      // If the hub refuses the message, a reconnect is requested and the method returns with input
      // and attachments kept for a retry.
      if (!hub.send(instanceId, msg)) { row("Couldn't send. Reconnecting…", 12.5f, c(R.color.kara_warn)); hub.reconnect(instanceId); return; }
    } catch (Exception ignored) { return; }
    // From here on the send succeeded: staged files are cleared, voice flags reset, the host
    // notified, the user's bubble drawn and the pane marked busy.
    pendingAttachments.clear();
    renderAttachments();
    voiceTurn = voice;
    fillerSpoken = false;
    host.onVoiceTurnStarted(instanceId, voice);
    bubble(true, bubbleTxt.toString());
    input.setText("");
    // Cleared so the reply's first text opens a new bubble below the user's message.
    curReply = null;
    curRaw.setLength(0);
    setBusy(true);
    stick();
  }

  private void abort() {
    try {
      // Asks the core to stop the turn and its workers. busy is left set; the aborted event or a
      // state change clears it.
      JSONObject m = new JSONObject().put("type", "abort").put("workers", true);
      if (sessionId != null) m.put("sessionId", sessionId);
      hub.send(instanceId, m);
    } catch (Exception ignored) {}
    // Cleared first, so the endTurn triggered by the aborted event tells the host no reply is
    // expected.
    voiceTurn = false;
    host.stopSpeaking();
  }

  private void newChat() {
    // Ignored while a turn runs.
    if (busy) return;
    // With no session id, the next send omits sessionId and the filter accepts any session until
    // one is adopted. Staged attachments are kept.
    sessionId = null;
    log.removeAllViews();
    tools.clear();
    curReply = null;
    row("New chat with " + name() + ".", 12, c(R.color.kara_muted));
  }

  /**
   * A terminal event (done, aborted or error) just arrived. The host is told a
   * reply is expected only when this was a voice turn and the core asked for one.
   */
  private void endTurn(boolean expectReply) {
    // A reply is expected only for a voice turn the core flagged; aborts and errors always pass
    // false.
    boolean more = voiceTurn && expectReply;
    // Buffered speech is flushed before the host hears the turn ended.
    if (speakReplies) host.flushVoiceText(instanceId);
    curReply = null;
    setBusy(false);
    refreshHeader();
    host.onVoiceTurnFinished(instanceId, more);
  }

  public boolean isBusy() { return busy; }

  public boolean isVoiceTurn() { return voiceTurn; }

  /**
   * Lets the host end a voice turn's expectation without sending anything to the core.
   */
  public void clearVoiceTurn() { voiceTurn = false; }

  /** The ready/listening/speaking/thinking readout of the inline voice bar. */
  public void updateVoiceBar(String state, String line) {
    voiceLabel.setText(line);
    // Listening, speaking and thinking each have a colour. Any other state shows accent when the
    // wake word is on and muted when it is off.
    int dot = "listening".equals(state) ? R.color.kara_live
        : "speaking".equals(state) ? R.color.kara_ok
        : "thinking".equals(state) ? R.color.kara_accent
        : (wakeSwitch.isChecked() ? R.color.kara_accent : R.color.kara_muted);
    voiceDot.setBackground(round(c(dot), 0));
    micBtn.setBackground(round(c("listening".equals(state) ? R.color.kara_live : R.color.kara_surface2), 0));
  }

  /** Live speech-to-text for this pane; pass null/blank to clear the caption. */
  public void updateCaption(String text) {
    // Whitespace-only text counts as blank and hides the caption.
    if (text != null && !text.trim().isEmpty()) {
      liveCaption.setText("🎙 " + text);
      liveCaption.setVisibility(VISIBLE);
    } else {
      liveCaption.setText("");
      liveCaption.setVisibility(GONE);
    }
  }

  /** Re-read the voice engine's speak-replies/hands-free state into this pane's controls. */
  public void syncVoicePrefs() {
    KaraVoiceEngine eng = host.voiceEngine();
    // Without an engine the controls keep their current values.
    if (eng == null) return;
    speakReplies = eng.isSpeakReplies();
    speakBtn.setText(speakReplies ? "🔊" : "🔇");
    // setChecked runs only on a real difference; its listener writes the same value back to the
    // engine.
    if (wakeSwitch.isChecked() != eng.isHandsFree()) wakeSwitch.setChecked(eng.isHandsFree());
  }

  private void setBusy(boolean b) {
    busy = b;
    // The status line is not redrawn here; its " · working" suffix appears at the next
    // refreshHeader.
    sendBtn.setText(b ? "Stop" : "Send");
    sendBtn.setBackground(round(c(b ? R.color.kara_bad : R.color.kara_accent), 0));
  }

  private void renderApproval() {
    approval.removeAllViews();
    // Only the first pending request is shown; the count in the heading tells how many are
    // waiting.
    java.util.List<JSONObject> pend = hub.pending(instanceId);
    if (pend.isEmpty()) { approval.setVisibility(GONE); return; }
    JSONObject a = pend.get(0);
    approval.setVisibility(VISIBLE);
    TextView head = text(getContext(), "Kara needs your OK" + (pend.size() > 1 ? " (" + pend.size() + ")" : "") + ": " + a.optString("tool"), 14, c(R.color.kara_accent));
    head.setTypeface(Typeface.DEFAULT_BOLD);
    approval.addView(head);
    approval.addView(text(getContext(), clip(a.optString("summary"), 400), 12.5f, c(R.color.kara_text)));
    JSONArray risks = a.optJSONArray("risks");
    boolean money = false;
    StringBuilder meta = new StringBuilder();
    if (risks != null) for (int i = 0; i < risks.length(); i++) {
      String r = risks.optString(i);
      // A money or policy risk hides the Always choice. Example: risks ["money","network"] with
      // reason "x" gives the line "money · network · x" and only Deny and Allow buttons.
      if ("money".equals(r) || "policy".equals(r)) money = true;
      meta.append(meta.length() > 0 ? " · " : "").append(r);
    }
    if (a.has("reason")) meta.append(meta.length() > 0 ? " · " : "").append(a.optString("reason"));
    if (meta.length() > 0) approval.addView(text(getContext(), meta.toString(), 11.5f, c(R.color.kara_warn)));
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(HORIZONTAL);
    row.setGravity(Gravity.END);
    String id = a.optString("id");
    row.addView(choice("Deny", R.color.kara_bad, v -> answer(id, "deny")));
    if (!money) row.addView(choice("Always", R.color.kara_surface, v -> answer(id, "always")));
    row.addView(choice("Allow", R.color.kara_ok, v -> answer(id, "allow")));
    approval.addView(row);
  }

  private void answer(String id, String dec) {
    // The card is redrawn and the host told even when the answer was not sent.
    if (!hub.answerApproval(instanceId, id, dec)) row("Not connected; the answer was not sent.", 12.5f, c(R.color.kara_warn));
    renderApproval();
    host.onInstanceChanged();
  }

  private Button choice(String label, int color, View.OnClickListener click) {
    Button b = new Button(getContext());
    b.setAllCaps(false);
    b.setText(label);
    // Buttons on the surface colour use the normal text colour; every other fill gets a fixed dark
    // text colour.
    b.setTextColor(color == R.color.kara_surface ? c(R.color.kara_text) : android.graphics.Color.parseColor("#0c0f14"));
    b.setBackground(round(c(color), 0));
    b.setOnClickListener(click);
    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
    lp.setMargins(dp(6), dp(6), 0, 0);
    b.setLayoutParams(lp);
    return b;
  }

  // ---- login -------------------------------------------------------------

  private LinearLayout buildLogin(Context ctx) {
    LinearLayout card = new LinearLayout(ctx);
    card.setOrientation(VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(24), dp(28), dp(24), dp(24));
    card.setBackgroundColor(c(R.color.kara_bg));
    // Being clickable keeps taps on the card from reaching the log drawn beneath it.
    card.setClickable(true);
    ImageView icon = new ImageView(ctx);
    icon.setImageResource(R.drawable.kara_brand_logo);
    icon.setContentDescription("Kara");
    LayoutParams ilp = new LayoutParams(dp(64), dp(64));
    ilp.bottomMargin = dp(10);
    card.addView(icon, ilp);
    TextView t = text(ctx, "Sign in to Kara", 20, c(R.color.kara_text));
    t.setTypeface(Typeface.DEFAULT_BOLD);
    card.addView(t);
    TextView sub = text(ctx, "", 12.5f, c(R.color.kara_muted));
    // The tags "sub" and "user" are looked up by refreshHeader; "err" and "edit" mark the error
    // line and the address link.
    sub.setTag("sub");
    sub.setPadding(0, dp(2), 0, dp(10));
    card.addView(sub);
    EditText user = field(ctx, "User name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    user.setTag("user");
    EditText pin = field(ctx, "Password / PIN", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    pin.setTag("pin");
    pin.setImeOptions(EditorInfo.IME_ACTION_DONE);
    card.addView(user);
    card.addView(pin);
    TextView err = text(ctx, "", 12.5f, c(R.color.kara_bad));
    err.setTag("err");
    card.addView(err);
    Button go = new Button(ctx);
    go.setAllCaps(false);
    go.setText("Sign in");
    go.setTextColor(android.graphics.Color.parseColor("#1b1303"));
    go.setBackground(round(c(R.color.kara_accent), 0));
    // The button and the keyboard's Done action share doLogin.
    go.setOnClickListener(v -> doLogin(user, pin, err, go));
    pin.setOnEditorActionListener((v, action, e) -> {
      if (action == EditorInfo.IME_ACTION_DONE) { doLogin(user, pin, err, go); return true; }
      return false;
    });
    LayoutParams glp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    glp.setMargins(0, dp(14), 0, 0);
    card.addView(go, glp);
    TextView edit = text(ctx, "Change this instance's address", 12.5f, c(R.color.kara_live));
    edit.setPadding(0, dp(18), 0, 0);
    edit.setOnClickListener(v -> host.editInstance(instanceId));
    edit.setTag("edit");
    card.addView(edit);
    return card;
  }

  private void doLogin(EditText user, EditText pin, TextView err, Button go) {
    KaraInstance inst = inst();
    // Sign-in needs a stored address; the error tells the user where to set it.
    if (inst == null || !inst.hasUrl()) { err.setText("Set this instance's address first (long-press its tab)."); return; }
    String u = user.getText().toString().trim();
    String p = pin.getText().toString();
    // The user name is trimmed, but the PIN is used exactly as typed.
    if (u.isEmpty() || p.isEmpty()) { err.setText("Enter your user name and password."); return; }
    // Disabled during the request to stop double submits, and enabled again in the callback
    // whatever the outcome.
    go.setEnabled(false);
    err.setText("");
    KaraApi.login(inst.url, u, p, (resp, e) -> {
      go.setEnabled(true);
      String tok = resp == null ? "" : resp.optString("token");
      // A response without a token counts as failure; the error text is shown when given,
      // otherwise a generic message.
      if (e != null || tok.isEmpty()) { err.setText(e == null ? "Sign-in failed" : e); return; }
      store.updateToken(instanceId, tok);
      // Read again after updateToken instead of reusing inst from before the request, then the
      // user name is saved onto that record.
      KaraInstance now = inst();
      if (now != null) { now.user = u; store.upsert(now); }
      pin.setText("");
      JSONObject usr = resp.optJSONObject("user");
      if (usr != null && usr.optBoolean("mustChange"))
        row("Kara asks you to change your password first: open ⧉ Panels.", 13, c(R.color.kara_warn));
      // Reconnecting lets the hub pick up the new token; refreshHeader then hides the sign-in
      // card.
      hub.reconnect(instanceId);
      refreshHeader();
      host.onInstanceChanged();
    });
  }

  // ---- sessions ----------------------------------------------------------

  private void showSessions() {
    KaraInstance inst = inst();
    // Returns silently when not signed in.
    if (inst == null || inst.token == null || inst.token.isEmpty()) return;
    KaraApi.sessions(inst, (list, err) -> {
      if (err != null) { row("Couldn't load chats: " + err, 12.5f, c(R.color.kara_bad)); return; }
      // At most 60 chats are listed, in the order the server returns them.
      String[] names = new String[Math.min(list.length(), 60)];
      String[] ids = new String[names.length];
      for (int i = 0; i < names.length; i++) {
        JSONObject s = list.optJSONObject(i);
        // The id falls back from "sessionId" to "id"; a missing title shows "Untitled".
        ids[i] = s.optString("sessionId", s.optString("id"));
        names[i] = s.optString("title", "Untitled");
      }
      new android.app.AlertDialog.Builder(getContext())
          .setTitle(name() + " · chats")
          .setItems(names, (d, which) -> openSession(ids[which]))
          .setNegativeButton("Close", null)
          .show();
    });
  }

  private void openSession(String id) {
    KaraInstance inst = inst();
    // Ignored while a turn runs, so the log is never swapped mid-reply.
    if (inst == null || busy) return;
    KaraApi.session(inst, id, (resp, err) -> {
      if (err != null) { row("Couldn't open that chat: " + err, 12.5f, c(R.color.kara_bad)); return; }
      // The session is adopted and the log cleared only after the history loaded, so a failure
      // leaves the current chat shown.
      sessionId = id;
      log.removeAllViews();
      tools.clear();
      curReply = null;
      JSONArray msgs = resp.optJSONArray("messages");
      if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
        JSONObject m = msgs.optJSONObject(i);
        if (m == null) continue;
        String role = m.optString("role");
        Object content = m.opt("content");
        String txt = contentText(content, "user".equals(role));
        if (txt == null || txt.isEmpty()) continue;
        if ("user".equals(role)) {
          // Strips everything from a blank line followed by a mode or skill-router tag to the end,
          // plus leading worker-report blocks. Example: "hi\n\n<mode>x</mode>" becomes "hi".
          txt = txt.replaceAll("\\n\\n<(mode|skill-router)[\\s\\S]*$", "").replaceAll("^(\\[worker report\\][\\s\\S]*?\\[/worker report\\]\\s*)+", "").trim();
          // Messages that only carried worker output are skipped, not shown as user bubbles.
          if (txt.isEmpty() || txt.startsWith("[worker finished]")) continue;
          bubble(true, txt);
        } else if ("assistant".equals(role)) bubble(false, "").setText(Md.render(txt));
      }
      // Posted so the scroll runs after the rebuilt log is laid out.
      scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    });
  }

  /**
   * Flattens a message's content to display text. Strings pass through. For the
   * block-array form, user messages carrying a tool_result block return null so
   * they are not rendered as user bubbles; non-text blocks are dropped; text is joined.
   */
  static String contentText(Object content, boolean isUser) {
    if (content instanceof String) return (String) content;
    if (!(content instanceof JSONArray)) return null;
    JSONArray blocks = (JSONArray) content;
    StringBuilder txt = new StringBuilder();
    for (int b = 0; b < blocks.length(); b++) {
      JSONObject blk = blocks.optJSONObject(b);
      if (blk == null) continue;
      // Returning early discards any text already collected from earlier blocks of the same
      // message.
      if (isUser && "tool_result".equals(blk.optString("type"))) return null;
      if ("text".equals(blk.optString("type"))) {
        String x = blk.optString("text");
        if (isUser && x.startsWith("<attachment ")) continue; // attachment block, not typed text
        if (txt.length() > 0) txt.append('\n');
        txt.append(x);
      }
    }
    // A block array with no text blocks yields an empty string, which openSession skips.
    return txt.toString();
  }

  // ---- header / styling helpers -----------------------------------------

  void refreshHeader() {
    KaraInstance inst = inst();
    String st = hub.state(instanceId);
    // Without a stored instance the title falls back to "Kara".
    title.setText(inst != null ? inst.badgePrefix() + " · " + inst.name : "Kara");
    String line;
    int color;
    switch (st) {
      case "connected": line = "● connected" + ((inst != null && inst.user != null && !inst.user.isEmpty()) ? " as " + inst.user : ""); color = R.color.kara_ok; break;
      case "connecting": line = "◐ connecting…"; color = R.color.kara_accent; break;
      case "auth": line = "sign in needed"; color = R.color.kara_warn; break;
      case "offline": line = "○ offline, retrying"; color = R.color.kara_warn; break;
      // Any unrecognised state lands here: without an address it reads "no address set", otherwise
      // idle or switched off by the enabled flag.
      default: line = inst == null || !inst.hasUrl() ? "no address set" : (inst.enabled ? "idle" : "switched off"); color = R.color.kara_muted;
    }
    if (busy) line += " · working";
    status.setText(line);
    status.setTextColor(c(color));
    // The sign-in card shows only when an address is set and the token is missing or empty.
    boolean showLogin = inst != null && inst.hasUrl() && (inst.token == null || inst.token.isEmpty());
    login.setVisibility(showLogin ? VISIBLE : GONE);
    if (showLogin) {
      ((TextView) login.findViewWithTag("sub")).setText(inst.url);
      EditText u = login.findViewWithTag("user");
      // The stored user name is filled in only when the field is empty, so text being typed is not
      // overwritten.
      if (u.getText().length() == 0 && inst.user != null) u.setText(inst.user);
    }
    // Mic, attach and the agent chip follow the connection state; the composer stays enabled while
    // the sign-in card shows.
    boolean connected = "connected".equals(st);
    micBtn.setEnabled(connected);
    attachBtn.setEnabled(connected);
    attachBtn.setAlpha(connected ? 1f : 0.45f);
    agentChip.setAlpha(connected ? 1f : 0.55f);
    input.setEnabled(connected || showLogin);
  }

  private String name() {
    KaraInstance inst = inst();
    return inst != null ? inst.name : "Kara";
  }

  private TextView bubble(boolean mine, String t) {
    TextView tv = text(getContext(), t, 14.5f, c(R.color.kara_text));
    tv.setTextIsSelectable(true);
    tv.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    tv.setLinkTextColor(c(R.color.kara_live));
    tv.setPadding(dp(12), dp(8), dp(12), dp(8));
    tv.setBackground(round(c(mine ? R.color.kara_surface2 : R.color.kara_surface), 0));
    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = mine ? Gravity.END : Gravity.START;
    // Own messages sit on the right with a 40 dp left margin; replies sit on the left with a 24 dp
    // right margin.
    lp.setMargins(mine ? dp(40) : 0, dp(4), mine ? 0 : dp(24), dp(4));
    if (!mine) {
      // Long-press a reply for the short spoken brief, on demand, whatever the speak-replies setting.
      tv.setOnLongClickListener(v -> {
        // Prefers the raw text kept in the tag (streamed replies) and falls back to the displayed
        // text for bubbles without one.
        String src = v.getTag() instanceof String ? (String) v.getTag() : tv.getText().toString();
        if (src != null && !src.trim().isEmpty()) { host.speakBrief(instanceId, src); android.widget.Toast.makeText(getContext(), "🔊 Speaking brief…", android.widget.Toast.LENGTH_SHORT).show(); }
        return true;
      });
    }
    add(tv, lp);
    return tv;
  }

  private TextView row(String t, float size, int color) {
    TextView tv = text(getContext(), t, size, color);
    tv.setPadding(dp(4), dp(2), dp(4), dp(2));
    // Status rows span the full width, unlike bubbles, which wrap their text.
    add(tv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return tv;
  }

  private void add(View v, LayoutParams lp) {
    log.addView(v, lp);
    while (log.getChildCount() > MAX_ROWS) log.removeViewAt(0);
  }

  private void stick() {
    // Posted so the scroll happens after the newly added view has been laid out.
    scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
  }

  private TextView headBtn(Context ctx, String label, String desc) {
    TextView b = text(ctx, label, 18, c(R.color.kara_text));
    b.setGravity(Gravity.CENTER);
    b.setContentDescription(desc);
    b.setMinWidth(dp(44));
    b.setMinHeight(dp(40));
    return b;
  }

  private EditText field(Context ctx, String hint, int inputType) {
    EditText f = new EditText(ctx);
    f.setHint(hint);
    f.setInputType(inputType);
    f.setTextColor(c(R.color.kara_text));
    f.setHintTextColor(c(R.color.kara_muted));
    f.setSingleLine(true);
    return f;
  }

  private static TextView text(Context ctx, String t, float size, int color) {
    TextView tv = new TextView(ctx);
    tv.setText(t);
    tv.setTextSize(size);
    tv.setTextColor(color);
    return tv;
  }

  private GradientDrawable round(int fill, int stroke) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(dp(12));
    // A stroke of 0 means no border, so a colour whose int value is 0 cannot be used as a stroke.
    if (stroke != 0) g.setStroke(dp(1), stroke);
    return g;
  }

  private static String clip(String s, int max) {
    if (s == null) return "";
    // Cuts to max characters and adds an ellipsis. Example: clip("abcdef", 3) gives "abc…"; null
    // gives an empty string.
    return s.length() > max ? s.substring(0, max) + "…" : s;
  }

  private int c(int id) {
    return getContext().getColor(id);
  }

  private int dp(float v) {
    // Converts density-independent pixels to pixels, rounded. Example: 12 dp at density 2.0 gives
    // 24 px.
    float d = getResources().getDisplayMetrics().density;
    return Math.round(v * d);
  }
}
