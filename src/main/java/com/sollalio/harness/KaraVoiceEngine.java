/*
 * Turns assistant reply text into a queue of spoken clips and runs the microphone sessions that
 * produce voice commands. Text comes in through feedText/flushText, speakBrief, sayFiller and
 * sayShortCached, is split into sentences (optionally limited by the concise rules) and wrapped as
 * SpeechItems. primeNext fetches audio for the first two queued items, playNext plays one item at
 * a time through MediaPlayer or device TextToSpeech, and onClipFinished moves on to the next. A
 * generation counter shared by stopSpeaking and every fetch callback throws away audio that
 * arrives after an interrupt. Listening uses one SpeechRecognizer whose mode (wake, converse,
 * talk) decides what a result does, and a MediaRecorder path records audio for server
 * transcription when on-device recognition is missing or fails. Every outcome reaches the UI
 * through the Listener callbacks.
 */
package com.sollalio.harness;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * KaraVoiceEngine — streamed-reply text-to-speech and hands-free listening.
 *
 *   - speech queue (SpeechItem queue, priming, local cache, stop/interrupt,
 *     device-TTS fallback)
 *   - sentence splitting of streamed replies + Smart-TTS guard
 *   - client-side brief for non-streamed answers
 *   - cached fillers while a task is in flight
 *   - hands-free wake loop using the in-app SpeechRecognizer
 *   - in-app converse mode
 *   - wake-word matcher + stop-phrase matcher
 *   - recorded-speech fallback for devices without on-device recognition
 */
public final class KaraVoiceEngine {

    // ---------------------------------------------------------------- state
    public static final String STATE_IDLE = "idle";
    /**
     * These strings go to Listener.onVoiceState and are also the switch keys in emitState; any
     * other value gets the idle label.
     */
    public static final String STATE_LISTENING = "listening";
    public static final String STATE_THINKING = "thinking";
    public static final String STATE_SPEAKING = "speaking";

    /** Callback surface — UI wires the orb/caption/tab to these. */
    public interface Listener {
        /** Recognized speech: a full command to send to the harness. */
        void onTranscript(String text, boolean fromVoice);

        /**
         * Gets one of the STATE_ constants together with the label that emitState picks for it; it
         * is only called when a listener is set.
         */
        void onVoiceState(String state, String label);

        /** Live caption (partial speech) — "" clears it. */
        void onCaption(String text);

        /** A stop phrase was heard → answer should be silenced. */
        void onGoQuiet();

        /** Playback finished and the speech queue is empty. */
        void onSpeechIdle();
    }

    // --------------------------------------------------------------- fields
    private final Context app;
    /**
     * Timers (wake fire, wake restart, fallback amplitude poll, fetch timeout) and the device-TTS
     * completion callbacks are all posted to this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds audio for cacheable text (fillers and short cached phrases), one file per text, named
     * by cacheFileFor.
     */
    private final File ttsCacheDir;

    private Listener listener;
    /**
     * Attached to every new SpeechItem when it is enqueued and passed to the server STT call;
     * changing it does not affect items already queued.
     */
    private KaraInstance activeInst;

    // ---- TTS output ----
    private static final class SpeechItem {
        /**
         * inst, text and prev are fixed at enqueue time; prev is the preceding non-cached
         * sentence, and it is empty for cached clips.
         */
        final KaraInstance inst;
        final String text, prev;
        final boolean cache, concise;
        /**
         * Set by the fetch callback or by a local cache read. It stays null when the server
         * returns no audio, and playBlobOrFallback then uses device TTS.
         */
        volatile KaraApi.AudioBlob audio;
        /**
         * Means a fetch has been started, not that it has finished; primeNext and playNext check
         * it so no item is requested twice.
         */
        volatile boolean fetched;
        /** Set when the fetch has finished, with or without audio. */
        volatile boolean fetchDone;

        SpeechItem(KaraInstance i, String t, String p, boolean c, boolean co) {
            inst = i;
            text = t;
            prev = p;
            cache = c;
            concise = co;
        }
    }

    /**
     * Items waiting to play. The item that is playing has already been polled off, which is why
     * isSpeaking also checks playing.
     */
    private final Deque<SpeechItem> queue = new ArrayDeque<>();
    private MediaPlayer player;
    /** The temp file the player reads; releasePlayer deletes it. */
    private File playFile;
    private TextToSpeech deviceTts;
    private boolean deviceTtsReady;
    private boolean playing;        // true from playNext() to onClipFinished
    private int gen = 0;            // bumped by stopSpeaking — kills stale fetches
    /**
     * The polled item whose audio has not arrived. Both the fetch callback and the 6 s timeout
     * play it only while this still points to it, so exactly one of them wins.
     */
    private SpeechItem waitingForFetch;

    // streaming sentence buffer
    private final StringBuilder streamBuf = new StringBuilder();
    /**
     * Text of the last non-cached item, sent as context with the next request; newTurn clears it.
     */
    private String lastSentence = "";
    /**
     * The filler said last time, so that sayFiller can re-draw.
     */
    private String lastFill = "";
    /**
     * True until the first non-cached item of a turn is enqueued; while true, feedText may speak
     * the first clause early.
     */
    private boolean firstSentence = true;
    // smart-tts client-side search/structure guard
    private int turnChars = 0;
    /**
     * turnChars and turnSents count what concise mode has spoken this turn. Once turnCapped or
     * spokenTagDone is set, feedText, flushText and emitSentence drop all further text of the
     * turn.
     */
    private int turnSents = 0;
    private boolean turnCapped = false;
    private boolean spokenTagDone = false;

    /**
     * Cached fillers: each one is fetched once, stored under ttsCacheDir and then replayed from
     * disk.
     */
    private static final String[] FILL_WORK = {"Let me check.", "One moment.", "Give me a sec.", "On it.", "Let me look."};
    private static final String[] FILL_STILL = {"Still on it.", "Almost there.", "Bear with me."};

    // ---- settings (mirrored from prefs) ----
    private boolean speakReplies = true;
    private boolean conciseVoice = false;
    private boolean handsFree = true;
    private String wakeWord = "kara";
    /**
     * Set through setMediaState; while false, matchDirectMedia ignores bare media commands.
     */
    private boolean mediaActive = false;
    private boolean mediaPaused = false;
    /**
     * Time of the last bare media command, used to drop a repeat within 1400 ms.
     */
    private long lastDirectMediaAt = 0;

    // ---- recognition ----
    private SpeechRecognizer sr;
    /**
     * Only "off" lets startWake open a new wake session; stopListening, scheduleWakeRestart and a
     * failed start set it back to off.
     */
    private String recMode = "off"; // off | wake | converse | talk
    /**
     * True from startListening until the recognizer reports results or an error.
     */
    private boolean recRunning = false;
    private Runnable restartTimer, wakeFireTimer, recFallbackPoll;
    /**
     * silentCount counts empty converse results in a row; quickEnds counts recognizer sessions in
     * a row that ended less than 1 s after they started.
     */
    private int silentCount = 0;
    private int quickEnds = 0;
    private long recStartedAt = 0;

    // ---- recorded-speech fallback (transcribed on the server) ----
    private MediaRecorder recorder;
    private File recFile;
    /**
     * recFallbackHeard turns true at the first loud poll; recFallbackSilentSince is 0 until quiet
     * follows that speech.
     */
    private boolean recordingFallback = false;
    private long recFallbackStart = 0;
    private long recFallbackSilentSince = 0;
    private boolean recFallbackHeard = false;

    // smart-tts patterns: structured content, sentence end, first clause, [SPOKEN] block
    private static final Pattern STRUCT_RE = Pattern.compile("(?:^|\\n)\\s*(?:```|\\|.+\\||#{1,4}\\s+|(?:[-*•]|\\d+\\.)\\s+)");
    /**
     * Lazily takes text up to the first . ! ? … or : that is followed by whitespace or the end, so
     * "version 3.5" does not split at the decimal point.
     */
    private static final Pattern SENT_RE = Pattern.compile("^([\\s\\S]*?[.!?…:])(\\s+|$)");
    /**
     * First clause of at least 28 characters that ends in a comma, semicolon or dash followed by
     * whitespace; an earlier comma such as in "Well, ..." is skipped.
     */
    private static final Pattern CLAUSE_RE = Pattern.compile("^([\\s\\S]{28,}?[,;—–])\\s+");
    /**
     * Captures the text between [SPOKEN] and [/SPOKEN], ignoring case; the lazy group stops at the
     * first close tag.
     */
    private static final Pattern SPOKEN_TAG = Pattern.compile("\\[SPOKEN\\]([\\s\\S]*?)\\[/SPOKEN\\]", Pattern.CASE_INSENSITIVE);

    /**
     * Uses the application context, creates the cache directory and loads settings. Device TTS
     * starts up asynchronously, and deviceTtsReady stays false until it reports success, so until
     * then speakWithDeviceTts goes straight on to the next clip. A failure while constructing it
     * is swallowed and leaves deviceTts null.
     */
    public KaraVoiceEngine(Context ctx) {
        app = ctx.getApplicationContext();
        ttsCacheDir = new File(app.getCacheDir(), "kara_tts");
        if (!ttsCacheDir.exists()) ttsCacheDir.mkdirs();
        loadPrefs();
        try {
            deviceTts = new TextToSpeech(app, status -> {
                deviceTtsReady = status == TextToSpeech.SUCCESS;
                if (deviceTtsReady) {
                    deviceTts.setLanguage(Locale.getDefault());
                    deviceTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String id) {
                        }

                        @Override
                        public void onDone(String id) {
                            // Both done and error post onClipFinished to the main thread, so the
                            // queue moves on whether the utterance finished or failed.
                            main.post(KaraVoiceEngine.this::onClipFinished);
                        }

                        @Override
                        public void onError(String id) {
                            main.post(KaraVoiceEngine.this::onClipFinished);
                        }
                    });
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * paused only counts while media is active; reporting inactive media always clears it.
     */
    public void setMediaState(boolean active, boolean paused) {
        mediaActive = active;
        mediaPaused = active && paused;
    }

    // ============================================================ setup
    public void setListener(Listener l) {
        listener = l;
    }

    public void setInstance(KaraInstance inst) {
        activeInst = inst;
    }

    // =========================================================== settings
    public void loadPrefs() {
        // The defaults match the field initializers; the wake word is stored and held in
        // normalized form.
        SharedPreferences p = SettingsPane.prefs(app);
        speakReplies = p.getBoolean("speak", true);
        conciseVoice = p.getBoolean("concise_voice", false);
        handsFree = p.getBoolean("handsfree", true);
        wakeWord = normalizeWake(p.getString("wake_word", "kara"));
    }

    public boolean isSpeakReplies() {
        return speakReplies;
    }

    /**
     * Turning speech off also cuts current and queued speech at once.
     */
    public void setSpeakReplies(boolean v) {
        speakReplies = v;
        SettingsPane.prefs(app).edit().putBoolean("speak", v).apply();
        if (!v) stopSpeaking();
    }

    public boolean isConciseVoice() {
        return conciseVoice;
    }

    public void setConciseVoice(boolean v) {
        conciseVoice = v;
        SettingsPane.prefs(app).edit().putBoolean("concise_voice", v).apply();
    }

    public boolean isHandsFree() {
        return handsFree;
    }

    /**
     * Turning it on plays the chime and starts the wake loop; startWake still checks permission
     * and playback. Turning it off also cancels any fallback recording, and the idle label is
     * re-emitted because its wording depends on handsFree.
     */
    public void setHandsFree(boolean v) {
        handsFree = v;
        SettingsPane.prefs(app).edit().putBoolean("handsfree", v).apply();
        if (v) {
            playChime();
            startWake();
        } else {
            stopListening();
            emitState(STATE_IDLE);
        }
    }

    public String getWakeWord() {
        return wakeWord;
    }

    /**
     * Normalized before it is stored, e.g. "Hey Jarvis" becomes "jarvis"; wakePattern and the idle
     * label pick up the new word on their next use.
     */
    public void setWakeWord(String w) {
        wakeWord = normalizeWake(w);
        SettingsPane.prefs(app).edit().putString("wake_word", wakeWord).apply();
    }

    // =========================================================== speaking
    public boolean isSpeaking() {
        return playing || !queue.isEmpty();
    }

    /** True while the recorded-audio fallback mic is live. */
    public boolean isRecordingFallback() {
        return recordingFallback;
    }

    /** True while a converse/tap-talk recognizer or the fallback recorder
     *  is live. */
    public boolean isListeningActive() {
        // A wake-loop session is not counted as active listening; only talk, converse or the
        // fallback recorder count.
        return recordingFallback || "talk".equals(recMode) || "converse".equals(recMode);
    }

    /** Start of a streamed reply. */
    public void newTurn() {
        // Resets only the splitting and concise state of a turn; it does not clear the queue or
        // stop playback.
        streamBuf.setLength(0);
        lastSentence = "";
        firstSentence = true;
        turnChars = 0;
        turnSents = 0;
        turnCapped = false;
        spokenTagDone = false;
    }

    /** Feed streamed reply text. */
    public void feedText(String chunk) {
        // Chunks are ignored completely when speech is off, so they are never buffered.
        if (!speakReplies || chunk == null || chunk.isEmpty()) return;
        // Once concise mode has capped the turn or spoken a tag block, later chunks are dropped,
        // not held for flushText.
        if (conciseVoice && (turnCapped || spokenTagDone)) return;
        streamBuf.append(chunk);
        String acc = streamBuf.toString();

        // Smart TTS: a model-emitted [SPOKEN]…[/SPOKEN] block speaks ONLY
        // the contents.
        if (conciseVoice && acc.toLowerCase(Locale.US).contains("[/spoken]")) {
            // Only the first block is used, cut to 340 characters. Any unspoken text before the
            // tag in the buffer is discarded, and the turn is locked so that nothing after the
            // block is spoken.
            Matcher m = SPOKEN_TAG.matcher(acc);
            if (m.find()) {
                String s = clean(m.group(1));
                if (s.length() > 340) s = s.substring(0, 340);
                if (!s.isEmpty()) enqueue(s, false, false);
            }
            streamBuf.setLength(0);
            spokenTagDone = true;
            return;
        }
        // Tag opened but not closed yet: wait for the close, unless the
        // buffer grows past 600 chars — then speak it without the tag.
        if (conciseVoice && acc.toLowerCase(Locale.US).contains("[spoken]")) {
            if (acc.length() > 600) {
                String cleaned = acc.replaceAll("(?i)\\[spoken\\]", "");
                streamBuf.setLength(0);
                // Locked only after the text is emitted, since emitSentence drops text once the
                // turn is locked.
                emitSentence(cleaned);
                spokenTagDone = true;
            }
            // Until the close tag arrives, nothing is split or spoken; the text keeps building up
            // in streamBuf.
            return;
        }

        // Structured content (code, tables, headings, lists): speak the text
        // before it, point to the screen and freeze the stream.
        if (conciseVoice) {
            // Text before the structure is emitted once, followed by one screen pointer, and
            // turnCapped then blocks the rest of the turn. Example: "Steps:\n1. Open" emits
            // "Steps:" and then the pointer.
            Matcher s = STRUCT_RE.matcher(acc);
            if (s.find()) {
                String head = acc.substring(0, s.start()).trim();
                streamBuf.setLength(0);
                if (!head.isEmpty() && !turnCapped) emitSentence(head);
                if (!turnCapped) {
                    turnCapped = true;
                    enqueue("Full details are on your screen.", false, false);
                }
                return;
            }
        }

        Matcher m;
        // The buffer is matched again from its start after every deletion. A sentence of 12
        // characters or fewer is joined with the next one, so "Sure. Here is the weather today. "
        // becomes one item, "Sure. Here is the weather today.". If the next sentence is not
        // complete yet, the loop stops and the short one waits.
        while ((m = SENT_RE.matcher(streamBuf.toString())).find()) {
            String s = m.group(1).trim();
            if (s.length() > 12) {
                streamBuf.delete(0, m.end());
                emitSentence(s);
            } else {
                // The second match runs on the text after the first match, so the deletion covers
                // both, m.end() + m2.end().
                Matcher m2 = SENT_RE.matcher(streamBuf.substring(m.end()));
                if (m2.find()) {
                    streamBuf.delete(0, m.end() + m2.end());
                    emitSentence(s + " " + m2.group(1).trim());
                } else break;
            }
        }
        // Head-start on the first clause of a long first sentence.
        if (firstSentence && streamBuf.length() > 70) {
            Matcher c = CLAUSE_RE.matcher(streamBuf.toString());
            if (c.find()) {
                streamBuf.delete(0, c.end());
                emitSentence(c.group(1));
            }
        }
    }

    /** End of streamed reply — voice whatever's left in the buffer. */
    public void flushText() {
        // The buffer is cleared even when nothing will be spoken, so leftovers never reach the
        // next turn; a remainder of 12 characters or fewer is spoken alone here.
        String s = streamBuf.toString().trim();
        streamBuf.setLength(0);
        if (!speakReplies || s.isEmpty()) return;
        if (conciseVoice && (turnCapped || spokenTagDone)) return;
        emitSentence(s);
    }

    /** Speak a sanitized brief of a non-streamed answer, interrupting any
     *  current speech. */
    public void speakBrief(String text) {
        // Stops current speech and resets the turn, then enqueues the brief directly, so the
        // concise per-turn caps of emitSentence do not apply to it.
        if (text == null || text.trim().isEmpty()) return;
        stopSpeaking();
        newTurn();
        String brief = toClientBrief(text);
        if (!brief.isEmpty()) enqueue(brief, false, false);
    }

    /** Cached filler ("Let me check.") while a task is in flight. */
    public void sayFiller(boolean still) {
        // Fillers are enqueued as cached: they are read from local files when present, sent
        // without context, and do not become lastSentence.
        if (!speakReplies) return;
        String[] pool = still ? FILL_STILL : FILL_WORK;
        int drawn = (int) (Math.random() * pool.length);
        String pick = pool[drawn];
        // The re-draw steps 1 to length−1 places on from the drawn index, e.g. 1–4 for FILL_WORK,
        // so it never gives the last filler again.
        if (pick.equals(lastFill)) pick = pool[(drawn + 1 + (int) (Math.random() * (pool.length - 1))) % pool.length];
        lastFill = pick;
        enqueue(pick, true, false);
    }

    /** Short cached utterance ("Going quiet."). Does NOT touch the
     *  streaming state, so it is safe to call while a reply is streaming. */
    public void sayShortCached(String text) {
        // Touches only the queue, so a streamed reply's buffer and sentence context are left as
        // they are.
        if (!speakReplies || text == null || text.isEmpty()) return;
        enqueue(text, true, false);
    }

    /**
     * Without concise mode every sentence is enqueued as it is. With it, a turn speaks at most two
     * sentences and 260 characters in all, and any first sentence is accepted because turnChars is
     * 0. Example: a first sentence of 180 characters is spoken (1 sentence, 180 characters); a
     * second of 100 would make 280, so the screen pointer is enqueued instead and the turn is
     * capped.
     */
    private void emitSentence(String s) {
        if (!conciseVoice) {
            enqueue(s, false, false);
            return;
        }
        if (turnCapped || spokenTagDone) return;
        String v = clean(s);
        if (v.isEmpty()) return;
        int maxChars = 260;
        int maxSents = 2;
        if (turnSents < maxSents && (turnChars <= 0 || turnChars + v.length() <= maxChars)) {
            if (v.length() > maxChars) {
                // Cuts at 260, drops the partial last word, then removes trailing commas,
                // semicolons, colons and spaces before adding the period and pointer.
                String part = v.substring(0, maxChars).replaceAll("\\s+\\S*$", "").replaceAll("[,;:\\s]+$", "");
                turnSents++;
                turnChars += part.length();
                turnCapped = true;
                enqueue(part + ". Full details are on your screen.", false, false);
            } else {
                turnSents++;
                turnChars += v.length();
                enqueue(v, false, false);
            }
            return;
        }
        turnCapped = true;
        enqueue("Full details are on your screen.", false, false);
    }

    // ----------------------------------------------------- speech queue
    private void enqueue(String text, boolean cache, boolean concise) {
        // Text is cleaned again, and an item that is empty after cleaning is dropped. Cached items
        // get no prev and do not update lastSentence or firstSentence. primeNext runs before
        // playNext, so a new item can already be fetching when playNext polls it.
        String t = clean(text);
        if (t.isEmpty()) return;
        SpeechItem it = new SpeechItem(activeInst, t, cache ? "" : lastSentence, cache, concise);
        if (!cache) {
            lastSentence = t;
            firstSentence = false;
        }
        queue.addLast(it);
        primeNext();
        if (!playing) playNext();
    }

    /** Fetch the next couple of clips in parallel while current ones play.
     *  The previous and next text are passed along with each request. */
    private void primeNext() {
        // Looks only at the first two queued entries; the item that is playing is already off the
        // queue. Next-text context is passed only when the following item is not cached. Example:
        // queue [A, B, filler C] fetches A with next B and B with next null.
        SpeechItem[] arr = queue.toArray(new SpeechItem[0]);
        for (int i = 0; i < Math.min(2, arr.length); i++) {
            final SpeechItem it = arr[i];
            if (it.fetched) continue;
            it.fetched = true;
            final String nxt = (i + 1 < arr.length && !arr[i + 1].cache) ? arr[i + 1].text : null;
            fetchItemAudio(it, nxt);
        }
    }

    /** Local cache first for cacheable clips, otherwise fetch from the
     *  server. */
    private void fetchItemAudio(SpeechItem it, String nextText) {
        // Cacheable text is read from disk first when its file is over 200 bytes. Data starting
        // with 'R','I' is labelled WAV, anything else MPEG. A cache hit returns at once without a
        // server call.
        if (it.cache) {
            File local = cacheFileFor(it.text);
            if (local.exists() && local.length() > 200) {
                try {
                    byte[] bytes = readBytes(local);
                    String ct = "audio/mpeg";
                    if (bytes.length > 4 && bytes[0] == 'R' && bytes[1] == 'I') ct = "audio/wav";
                    it.audio = new KaraApi.AudioBlob(bytes, ct, "local-cache");
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        // Generation when the request started; the callback compares it with gen so results from
        // before an interrupt are ignored.
        final int myGen = gen;
        KaraApi.tts(it.inst, it.text, it.prev, nextText, it.cache, it.concise, (blob, err) -> {
            if (myGen != gen) return; // an interrupt happened since
            it.audio = blob; // may be null → device-TTS fallback at play time
            it.fetchDone = true;
            // cache filler + warm audio locally for instant replays
            if (blob != null && it.cache && blob.bytes.length > 200) {
                try (FileOutputStream fos = new FileOutputStream(cacheFileFor(it.text))) {
                    fos.write(blob.bytes);
                } catch (Exception ignored) {
                }
            }
            // Plays at once only if playNext is already waiting on this item; otherwise the audio
            // stays on the item until playNext reaches it.
            if (playing && waitingForFetch == it) {
                waitingForFetch = null;
                playBlobOrFallback(it, myGen);
            }
        });
    }

    /**
     * With an empty queue it reports idle and calls onSpeechIdle; the playing guard keeps two
     * clips from starting at once.
     */
    private void playNext() {
        if (playing) return;
        SpeechItem it = queue.pollFirst();
        if (it == null) {
            emitState(STATE_IDLE);
            if (listener != null) listener.onSpeechIdle();
            return;
        }
        // stop the wake loop before talking
        if ("wake".equals(recMode)) stopListening();
        // playing is set before anything async starts, so a new enqueue during the fetch only adds
        // to the queue.
        playing = true;
        primeNext();
        emitState(STATE_SPEAKING);
        final int myGen = gen;
        // The item was never primed (it was third or later when added), so it is fetched now, with
        // the new queue head as context, and the callback plays it.
        if (!it.fetched) {
            it.fetched = true;
            waitingForFetch = it;
            fetchItemAudio(it, queue.peekFirst() != null ? queue.peekFirst().text : null);
            return;
        }
        // A fetch that finished without audio plays at once too, through the device TTS fallback.
        if (it.audio != null || it.fetchDone) {
            playBlobOrFallback(it, myGen);
        } else {
            // still fetching — the fetch callback plays it; stop waiting after 6 s
            waitingForFetch = it;
            // If no audio arrives within 6 s, the item is played with null audio, which falls
            // through to device TTS; the gen check skips this after an interrupt.
            main.postDelayed(() -> {
                if (waitingForFetch == it && myGen == gen) {
                    waitingForFetch = null;
                    playBlobOrFallback(it, myGen);
                }
            }, 6000);
        }
    }

    /**
     * After an interrupt the stale item is dropped and playing cleared without moving to the next
     * item. Audio must be over 100 bytes; it is written to a temp file with an extension chosen
     * from the content type, and MediaPlayer plays that path.
     */
    private void playBlobOrFallback(SpeechItem it, int myGen) {
        if (myGen != gen) {
            playing = false;
            return;
        }
        if (it.audio != null && it.audio.bytes != null && it.audio.bytes.length > 100) {
            try {
                File tmp = File.createTempFile("kara_play_", it.audio.contentType != null
                        && it.audio.contentType.contains("wav") ? ".wav" : ".mp3", app.getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(it.audio.bytes);
                }
                releasePlayer();
                playFile = tmp;
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                player.setDataSource(tmp.getAbsolutePath());
                // Completion moves on, and releasePlayer deletes the temp file; a player error
                // deletes it at once and speaks the same text with device TTS, whose done callback
                // then moves on.
                player.setOnCompletionListener(mp -> onClipFinished());
                player.setOnErrorListener((mp, w, e) -> {
                    tmp.delete();
                    speakWithDeviceTts(it.text);
                    return true;
                });
                player.prepare();
                player.start();
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached when there is no usable audio or the player could not be set up.
        speakWithDeviceTts(it.text);
    }

    /**
     * QUEUE_FLUSH replaces any device utterance that is playing, and each call gets its own
     * utterance id. When device TTS is not ready, the clip counts as finished at once so the queue
     * does not stall.
     */
    private void speakWithDeviceTts(String text) {
        if (deviceTtsReady && deviceTts != null) {
            deviceTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kara-" + System.nanoTime());
        } else {
            onClipFinished();
        }
    }

    private void onClipFinished() {
        releasePlayer();
        playing = false;
        playNext();
    }

    /** Interrupt: cut current + pending speech instantly.
     *  Bumping gen invalidates in-flight fetches so stale audio never plays. */
    public void stopSpeaking() {
        // Does not reset the turn counters or lastSentence and emits no state; the partial
        // sentence in streamBuf is thrown away.
        gen++;
        waitingForFetch = null;
        streamBuf.setLength(0);
        queue.clear();
        releasePlayer();
        if (deviceTts != null) try {
            deviceTts.stop();
        } catch (Exception ignored) {
        }
        playing = false;
    }

    /**
     * stop and release are guarded separately, so release still runs when stop throws in the
     * player's current state.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        // The clip's temp file goes with its player, also after an interrupt or a failed prepare.
        if (playFile != null) { playFile.delete(); playFile = null; }
    }

    // =========================================================== listening
    public boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Manual mic tap: start the in-app recognizer (falls back to recorded
     *  audio transcribed by the server); a tap during the fallback recording
     *  ends it. Interrupts speech first. */
    public void talk() {
        // A tap during a fallback recording ends it and sends the audio. Otherwise it interrupts
        // speech and any listening, chimes, and records for the server when the recognizer cannot
        // start.
        if (!hasMicPermission()) return;
        if (recordingFallback) {
            stopRecordingFallback();
            return;
        }
        stopSpeaking();
        stopListening();
        playChime();
        emitState(STATE_LISTENING);
        if (!startInAppRecognizer("talk")) startRecordingFallback();
    }

    /** In-app converse: listen for the next utterance. */
    public void converse(boolean reset) {
        // reset is true for a fresh converse and false for the second listen after an empty
        // result, so silentCount keeps counting.
        if (!hasMicPermission()) {
            emitState(STATE_IDLE);
            return;
        }
        if (reset) silentCount = 0;
        stopListening();
        emitState(STATE_LISTENING);
        if (!startInAppRecognizer("converse")) startRecordingFallback();
    }

    /** Hands-free wake loop. */
    public void startWake() {
        // Refuses while speech is playing or queued or the fallback recorder is live, and in that
        // case tears down a running wake session. If the recognizer cannot start, the mode stays
        // off and no retry is scheduled.
        if (!handsFree || !hasMicPermission() || playing || !queue.isEmpty() || recordingFallback) {
            if ("wake".equals(recMode)) stopListening();
            return;
        }
        if ("wake".equals(recMode) && recRunning) return;
        if (!"off".equals(recMode)) return;
        emitState(STATE_IDLE);
        if (!startInAppRecognizer("wake")) recMode = "off";
    }

    public void stopListening() {
        // Pending wake-fire and restart timers are removed first, so neither can reopen a session
        // afterwards. Any fallback recording is also cancelled and its audio discarded.
        if (wakeFireTimer != null) {
            main.removeCallbacks(wakeFireTimer);
            wakeFireTimer = null;
        }
        if (restartTimer != null) {
            main.removeCallbacks(restartTimer);
            restartTimer = null;
        }
        recMode = "off";
        recRunning = false;
        if (sr != null) {
            try {
                sr.cancel();
            } catch (Exception ignored) {
            }
            try {
                sr.destroy();
            } catch (Exception ignored) {
            }
            sr = null;
        }
        cancelRecordingFallback();
    }

    /**
     * Only one recognizer exists at a time, and any previous one is destroyed. Returns false when
     * recognition is unavailable or setup throws, and callers then fall back or switch the mode
     * off.
     */
    private boolean startInAppRecognizer(final String mode) {
        if (!SpeechRecognizer.isRecognitionAvailable(app)) return false;
        try {
            if (sr != null) {
                try {
                    sr.destroy();
                } catch (Exception ignored) {
                }
                sr = null;
            }
            sr = SpeechRecognizer.createSpeechRecognizer(app);
            if (sr == null) return false;
            recMode = mode;
            recRunning = true;
            recStartedAt = System.currentTimeMillis();
            // Callbacks compare sr with this captured instance, so events from a recognizer that
            // has been replaced or destroyed are ignored.
            final SpeechRecognizer myRec = sr;
            sr.setRecognitionListener(new RecognitionListener() {
                // Latest text after the wake word seen in partials; the timer reads it when it
                // fires, so later partials change the command.
                private String pendingWakeRest = null;

                @Override
                public void onReadyForSpeech(Bundle params) {
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }

                @Override
                public void onPartialResults(Bundle partial) {
                    if (sr != myRec) return;
                    ArrayList<String> m = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (m == null || m.isEmpty()) return;
                    String hypo = m.get(0);
                    // Each partial with the wake word restarts a 1400 ms timer, so fireWake runs
                    // 1.4 s after the last such partial unless final results come first. Example:
                    // "hey kara" shows "Listening…"; "hey kara pause the video" sets the tail
                    // "pause the video".
                    if ("wake".equals(mode)) {
                        String rest = matchWake(m);
                        if (rest != null) {
                            // Instant feedback while STILL listening for the
                            // command tail — do NOT stop here or the tail is
                            // lost.
                            emitState(STATE_LISTENING);
                            emitCaption(rest.isEmpty() ? "Listening…" : rest);
                            pendingWakeRest = rest;
                            if (wakeFireTimer != null) main.removeCallbacks(wakeFireTimer);
                            wakeFireTimer = () -> fireWake(pendingWakeRest == null ? "" : pendingWakeRest);
                            main.postDelayed(wakeFireTimer, 1400);
                        }
                    } else {
                        emitCaption(hypo);
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    if (sr != myRec) return;
                    recRunning = false;
                    ArrayList<String> m = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String text = (m != null && !m.isEmpty()) ? m.get(0).trim() : "";
                    if ("wake".equals(mode)) {
                        // Final results replace the partial-driven timer, so the wake does not
                        // fire twice.
                        if (wakeFireTimer != null) {
                            main.removeCallbacks(wakeFireTimer);
                            wakeFireTimer = null;
                        }
                        String rest = (m != null) ? matchWake(m) : null;
                        if (rest != null) {
                            fireWake(rest);
                        } else {
                            // No wake phrase: maybe a bare media command like
                            // "pause" — honored only while media is active.
                            String direct = matchDirectMedia(m);
                            // A bare command within 1400 ms of the previous one is ignored.
                            // Setting mediaPaused here lets the next bare command match the new
                            // state before setMediaState reports it.
                            if (direct != null
                                    && System.currentTimeMillis() - lastDirectMediaAt > 1400) {
                                lastDirectMediaAt = System.currentTimeMillis();
                                if ("pause".equals(direct)) mediaPaused = true;
                                else if ("play".equals(direct)) mediaPaused = false;
                                if (listener != null) listener.onTranscript(direct, true);
                                scheduleWakeRestart(false);
                                return;
                            }
                            scheduleWakeRestart(false);
                        }
                        return;
                    }
                    // converse / talk: one utterance per listen session
                    stopListening();
                    emitCaption("");
                    if (text.isEmpty()) {
                        handleEmptyResult(mode);
                        return;
                    }
                    if ("converse".equals(mode) && isStopPhrase(text)) {
                        goQuiet();
                        return;
                    }
                    if (listener != null) listener.onTranscript(text, true);
                }

                @Override
                public void onError(int error) {
                    if (sr != myRec) return;
                    recRunning = false;
                    // A session that ends within 1 s of starting counts as quick; the count is
                    // consecutive and resets on a slower end. Example: a third quick wake error
                    // makes quickEnds 3, so the restart waits 3.5 s, not 350 ms. A permission
                    // error stops the wake loop with no restart.
                    boolean quick = (System.currentTimeMillis() - recStartedAt) < 1000;
                    quickEnds = quick ? quickEnds + 1 : 0;
                    if ("wake".equals(mode)) {
                        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                            stopListening();
                            return;
                        }
                        scheduleWakeRestart(quickEnds > 2);
                    } else {
                        stopListening();
                        // On-device recognition failed: for a manual
                        // tap-to-talk, transcribe a recording on the server
                        // instead. Converse mode just reports no speech.
                        if ("talk".equals(mode)) {
                            // Only these errors switch tap-to-talk to recording; others, such as
                            // no match or speech timeout, are handled as an empty result.
                            if (error == SpeechRecognizer.ERROR_CLIENT
                                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                    || error == SpeechRecognizer.ERROR_NETWORK
                                    || error == SpeechRecognizer.ERROR_SERVER
                                    || error == SpeechRecognizer.ERROR_AUDIO) {
                                emitCaption("Recording for server speech-to-text…");
                                startRecordingFallback();
                                return;
                            }
                        }
                        emitCaption("");
                        handleEmptyResult(mode);
                    }
                }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Wake needs alternates so the wake-word match can scan more
            // candidates. Commands only need the top hit.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, "wake".equals(mode) ? 4 : 1);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            sr.startListening(intent);
            return true;
        } catch (Throwable t) {
            recMode = "off";
            recRunning = false;
            return false;
        }
    }

    /**
     * Stops the recognizer before acting. A media command, or a tail over 5 characters with at
     * least two words, is sent as the command. Example: "what time is it" is sent; "pause" matches
     * the media pattern; "hello" (5 characters, one word) gets the chime and a converse listen.
     */
    private void fireWake(String rest) {
        stopListening();
        rest = rest == null ? "" : rest.trim();
        emitCaption("");
        if (isStopPhrase(rest)) {
            // recMode is off after stopListening, so startWake reopens the loop unless speech is
            // playing.
            startWake(); // "kara stop" → just keep listening
            return;
        }
        // media command ("pause the video", "next") or a longer phrase:
        // pass it on as the command right away
        if (rest.matches("(?i)^(?:please\\s+)?(?:pause|play|resume|unpause|mute|unmute|louder|quieter|next|prev|previous|fullscreen|full\\s+screen)(?:\\s+(?:the\\s+)?(?:video|movie|music|song|track|it))?(?:\\s+please)?[\\s.!]*$")
                || (rest.length() > 5 && rest.split("\\s+").length >= 2)) {
            if (listener != null) listener.onTranscript(rest, true);
            return;
        }
        // bare "kara" — short acknowledgment then listen for the command
        playChime();
        converse(true);
    }

    /**
     * Converse in hands-free mode gets one extra listen. A second empty result (silentCount 2), or
     * three or more quick ends, goes to idle and a wake restart. Example: converse(true) sets 0,
     * the first empty makes 1 and listens again, the second makes 2 and goes idle.
     */
    private void handleEmptyResult(String mode) {
        if ("converse".equals(mode) && handsFree) {
            silentCount++;
            if (silentCount < 2 && quickEnds < 3) {
                converse(false); // quiet second listen
                return;
            }
        }
        emitState(STATE_IDLE);
        if (handsFree) scheduleWakeRestart(false);
    }

    /**
     * Skipped while speech is playing or queued. Setting recMode off lets the delayed startWake
     * pass its off check; a newer restart replaces one that is still pending.
     */
    private void scheduleWakeRestart(boolean longDelay) {
        if (!handsFree || playing || !queue.isEmpty()) return;
        recMode = "off";
        if (restartTimer != null) main.removeCallbacks(restartTimer);
        restartTimer = this::startWake;
        main.postDelayed(restartTimer, longDelay ? 3500 : 350);
    }

    /**
     * The clip is enqueued after stopSpeaking, so the interrupt does not flush it.
     */
    private void goQuiet() {
        stopListening();
        stopSpeaking();
        emitCaption("");
        if (listener != null) listener.onGoQuiet();
        sayShortCached("Going quiet.");
    }

    // ------------------------------ recorded-audio STT fallback
    private void startRecordingFallback() {
        // Any earlier recording is cancelled first. From Android S the context constructor is
        // used. Mono AAC at 16 kHz in an MPEG-4 file matches the "audio/mp4" type sent with the
        // STT request.
        if (!hasMicPermission()) return;
        cancelRecordingFallback();
        try {
            recFile = File.createTempFile("kara_stt_", ".m4a", app.getCacheDir());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(app);
            } else {
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(recFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordingFallback = true;
            recFallbackStart = System.currentTimeMillis();
            recFallbackSilentSince = 0;
            recFallbackHeard = false;
            emitState(STATE_LISTENING);
            emitCaption("Listening… tap mic when done");
            // Poll amplitude for end-of-speech: ~1.3 s of quiet after speech,
            // or a 25 s hard cap; a tap during recording ends it too.
            recFallbackPoll = new Runnable() {
                @Override
                public void run() {
                    if (!recordingFallback || recorder == null) return;
                    int amp;
                    try {
                        amp = recorder.getMaxAmplitude();
                    } catch (Exception e) {
                        amp = 0;
                    }
                    long now = System.currentTimeMillis();
                    // A poll above 1400 counts as speech. Quiet time starts at the first quiet
                    // poll after speech and resets if speech resumes. Example: speech ends at 3.0
                    // s, the first quiet poll comes at 3.1 s, and the recording stops at the first
                    // poll after 4.4 s. Without speech only the 25 s cap ends it.
                    if (amp > 1400) {
                        recFallbackHeard = true;
                        recFallbackSilentSince = 0;
                    } else if (recFallbackHeard && recFallbackSilentSince == 0) {
                        recFallbackSilentSince = now;
                    }
                    if ((recFallbackSilentSince > 0 && now - recFallbackSilentSince > 1300)
                            || now - recFallbackStart > 25_000) {
                        stopRecordingFallback();
                        return;
                    }
                    // The first poll runs 250 ms after the start and then every 120 ms; a failed
                    // amplitude read counts as quiet.
                    main.postDelayed(this, 120);
                }
            };
            main.postDelayed(recFallbackPoll, 250);
        } catch (Exception e) {
            // On setup failure the recorder and file are released and the error message is shown
            // as the caption.
            cancelRecordingFallback();
            emitCaption("Microphone error: " + e.getMessage());
            emitState(STATE_IDLE);
        }
    }

    /** Called by the UI (tap) and internally when the recording should end. */
    public void stopRecordingFallback() {
        // The guard means a second call does nothing. recFile is taken over before the recorder
        // stops, so a later cancelRecordingFallback cannot delete the file being read. Under 400
        // bytes counts as no speech.
        if (!recordingFallback) return;
        recordingFallback = false;
        if (recFallbackPoll != null) {
            main.removeCallbacks(recFallbackPoll);
            recFallbackPoll = null;
        }
        final File file = recFile;
        recFile = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
        if (file == null || !file.exists() || file.length() < 400) {
            if (file != null) file.delete();
            emitCaption("");
            emitState(STATE_IDLE);
            return;
        }
        emitState(STATE_THINKING);
        emitCaption("Transcribing…");
        // The file is read on a separate thread and deleted in finally, whether or not the read
        // worked; the transcript then takes the same stop-phrase and listener path as recognizer
        // results.
        new Thread(() -> {
            byte[] audio = null;
            try {
                audio = readBytes(file);
            } catch (Exception ignored) {
            } finally {
                file.delete();
            }
            if (audio == null || audio.length < 400) {
                main.post(() -> {
                    emitCaption("");
                    emitState(STATE_IDLE);
                });
                return;
            }
            KaraApi.stt(activeInst, audio, "audio/mp4", (res, err) -> {
                String text = (res != null) ? res.optString("text", "").trim() : "";
                emitCaption("");
                if (text.isEmpty()) {
                    emitCaption(err != null ? ("STT: " + err) : "Didn't catch that.");
                    emitState(STATE_IDLE);
                } else if (isStopPhrase(text)) {
                    goQuiet();
                } else if (listener != null) {
                    listener.onTranscript(text, true);
                }
            });
        }).start();
    }

    /**
     * Unlike stopRecordingFallback, this discards the recording without transcribing it; it also
     * runs when no recording is active.
     */
    private void cancelRecordingFallback() {
        recordingFallback = false;
        if (recFallbackPoll != null) {
            main.removeCallbacks(recFallbackPoll);
            recFallbackPoll = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
        if (recFile != null) {
            recFile.delete();
            recFile = null;
        }
    }

    // ----------------------------------------------------------- matchers
    /** Optional "hey/ok/" prefix + the name (+ alts). */
    private Pattern wakePattern() {
        // The default name also accepts a fixed list of other spellings and split forms. A custom
        // word is quoted, so its characters match literally.
        String alts;
        if ("kara".equals(wakeWord)) {
            alts = "kara|cara|carra|karah|kaira|kyra|ka ra";
        } else {
            alts = Pattern.quote(wakeWord).replace("\\ ", "[\\s-]*");
        }
        // An optional greeting, then the name at word boundaries, then any trailing spaces and
        // punctuation, so the match end lands on the command. Example: "hey kara, pause" leaves
        // "pause".
        return Pattern.compile("\\b(?:(?:hey|hi|ok|okay|yo)[\\s,]+)?(?:" + alts + ")\\b[\\s,.!?]*",
                Pattern.CASE_INSENSITIVE);
    }

    /**
     * Each direct pattern must match the whole normalized utterance, so a bare command cannot sit
     * inside a longer sentence.
     */
    private static final Pattern DIRECT_PAUSE_RE = Pattern.compile("^(?:pause|hold|freeze)(?:\\s+(?:the\\s+)?(?:video|movie|music|song|track|it))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_PLAY_RE = Pattern.compile("^(?:play|resume|unpause|continue\\s+(?:playing|watching))(?:\\s+(?:the\\s+)?(?:video|movie|music|song|track|it))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_MUTE_RE = Pattern.compile("^(?:mute|unmute)(?:\\s+(?:the\\s+)?(?:video|movie|music|sound|audio|it))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_VOL_UP_RE = Pattern.compile("^(?:volume\\s+up|turn\\s+it\\s+up|louder)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_VOL_DOWN_RE = Pattern.compile("^(?:volume\\s+down|turn\\s+it\\s+down|quieter)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_NEXT_RE = Pattern.compile("^(?:next\\s+(?:song|track))$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIRECT_PREV_RE = Pattern.compile("^(?:prev|previous)\\s+(?:song|track)$", Pattern.CASE_INSENSITIVE);

    /** Bare media command with no wake phrase ("pause" while media is
     *  active). Pause/play are matched against the current playback state
     *  (mediaPaused). Returns a canonical command string, or null. */
    private String matchDirectMedia(ArrayList<String> candidates) {
        // Each candidate is lowercased, stripped of leading and trailing punctuation, and its
        // spaces collapsed; candidates over 36 characters are skipped. Pause matches only while
        // playing and play only while paused. Example: "Pause the video." becomes "pause the
        // video", which returns "pause" when media is not paused. The first matching candidate
        // wins.
        if (!mediaActive || candidates == null) return null;
        for (String c : candidates) {
            if (c == null) continue;
            String n = c.toLowerCase(Locale.US).replaceAll("^[\\s,.:;!?]+|[\\s,.:;!?]+$", "")
                    .replaceAll("\\s+", " ").trim();
            if (n.isEmpty() || n.length() > 36) continue;
            if (!mediaPaused && DIRECT_PAUSE_RE.matcher(n).matches()) return "pause";
            if (mediaPaused && DIRECT_PLAY_RE.matcher(n).matches()) return "play";
            if (DIRECT_MUTE_RE.matcher(n).matches()) return n.startsWith("unmute") ? "unmute" : "mute";
            if (DIRECT_VOL_UP_RE.matcher(n).matches()) return "volume up";
            if (DIRECT_VOL_DOWN_RE.matcher(n).matches()) return "volume down";
            if (DIRECT_NEXT_RE.matcher(n).matches()) return "next song";
            if (DIRECT_PREV_RE.matcher(n).matches()) return "previous song";
        }
        return null;
    }

    /** Scan recognizer hypotheses for the wake phrase; returns the rest
     *  after it (possibly "") or null when no wake word present. */
    private String matchWake(ArrayList<String> candidates) {
        // The pattern is rebuilt on each call, so a changed wake word applies at once. The first
        // candidate containing the wake word wins, and anything said before the wake word is
        // dropped.
        Pattern p = wakePattern();
        for (String c : candidates) {
            if (c == null) continue;
            Matcher m = p.matcher(c);
            if (m.find()) return c.substring(m.end());
        }
        return null;
    }

    /**
     * Must match the whole remaining text, with an optional "please" before and "now"/"please"
     * after.
     */
    private static final Pattern STOP_RE = Pattern.compile(
            "^(?:please )?(?:shut up|stop(?: listening| talking| it)?|be quiet|quiet|silence|that'?s all|that is all|never ?mind|go to sleep|goodbye|bye|thanks|thank you)(?: now| please)?[\\s.!]*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Wake-phrase matches are removed first, so "kara stop" and "stop kara" both count. Example:
     * "Kara, stop talking." becomes "stop talking.", which matches.
     */
    private boolean isStopPhrase(String rest) {
        if (rest == null) return false;
        String s = wakePattern().matcher(rest).replaceAll(" ").trim();
        return STOP_RE.matcher(s).matches();
    }

    // =========================================================== sounds
    /** Two-tone "I heard you" chime. */
    public void playChime() {
        // Makes 0.18 s at 22050 Hz, which is 3969 samples: 660 Hz for the first 80 ms, then 990
        // Hz. The sound fades in over 15 ms and then fades linearly to zero, at amplitude 6500. It
        // runs on its own thread because the 240 ms sleep that lets the static track finish before
        // release would otherwise block the caller.
        new Thread(() -> {
            try {
                int rate = 22050;
                double dur = 0.18;
                int n = (int) (rate * dur);
                short[] buf = new short[n];
                for (int i = 0; i < n; i++) {
                    double t = i / (double) rate;
                    double f = t < 0.08 ? 660 : 990;
                    double env = t < 0.015 ? t / 0.015 : Math.max(0, 1 - t / dur);
                    double s = Math.sin(2 * Math.PI * f * t) * env;
                    buf[i] = (short) (s * 6500);
                }
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(rate)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(buf.length * 2)
                        .setTransferMode(AudioTrack.MODE_STATIC).build();
                track.write(buf, 0, buf.length);
                track.play();
                Thread.sleep(240);
                track.release();
            } catch (Throwable ignored) {
            }
        }).start();
    }

    // ============================================================= state
    public void emitState(String state) {
        // The idle label capitalizes the wake word, e.g. "jarvis" becomes "Jarvis", and offers the
        // wake phrase only when hands-free is on and the mic is allowed.
        if (listener == null) return;
        String label;
        switch (state) {
            case STATE_LISTENING:
                label = "Listening…";
                break;
            case STATE_SPEAKING:
                label = "Speaking · tap mic to interrupt";
                break;
            case STATE_THINKING:
                label = "Working…";
                break;
            default:
                String w = wakeWord.isEmpty() ? "Kara"
                        : Character.toUpperCase(wakeWord.charAt(0)) + wakeWord.substring(1);
                label = handsFree && hasMicPermission()
                        ? ("Say \"" + w + "\" or tap the mic") : "Tap the mic to talk";
                break;
        }
        listener.onVoiceState(state, label);
    }

    private void emitCaption(String text) {
        if (listener != null) listener.onCaption(text == null ? "" : text);
    }

    // ============================================================ teardown
    public void shutdown() {
        // After this deviceTts is null, so any later clip without audio just counts as finished.
        stopSpeaking();
        stopListening();
        if (deviceTts != null) {
            try {
                deviceTts.shutdown();
            } catch (Exception ignored) {
            }
            deviceTts = null;
        }
    }

    // ============================================================ helpers
    static String normalizeWake(String w) {
        // Strips one leading hey/hi/ok/okay, e.g. "Hey Kara" becomes "kara"; null or a bare
        // greeting falls back to "kara".
        if (w == null) return "kara";
        String s = w.toLowerCase(Locale.US).replaceFirst("^(?:hey|hi|ok|okay)\\s+", "").trim();
        return s.isEmpty() ? "kara" : s;
    }

    /** Strip tags/code/markdown/links/paths before speaking. */
    static String clean(String text) {
        // Order matters: fenced code is removed before backticks are stripped, or its contents
        // would be spoken. URLs become "a link" and paths of three or more slash segments become
        // "that file", e.g. "see /usr/local/bin" becomes "see that file".
        if (text == null) return "";
        return text.replaceAll("(?i)\\[/?SPOKEN\\]", "")
                .replaceAll("```[\\s\\S]*?```", "")
                .replaceAll("[*_`#>|]", "")
                .replaceAll("https?://\\S+", "a link")
                .replaceAll("(?:\\/[\\w.-]+){3,}", "that file")
                .replaceAll("\\s+", " ").trim();
    }

    /** Brief spoken summary of a long answer whose full text stays on
     *  screen. */
    static String toClientBrief(String text) {
        // A [SPOKEN] block wins and is cut to 340 characters. Otherwise code fences, table lines
        // and list lines are removed, and if nothing is left a fixed "Done." pointer is returned.
        if (text == null) return "";
        text = text.trim();
        if (text.isEmpty()) return "";
        // 1. model-emitted [SPOKEN] block wins
        Matcher m = SPOKEN_TAG.matcher(text);
        if (m.find()) {
            String s = clean(m.group(1));
            return s.length() > 340 ? s.substring(0, 340) : s;
        }
        // 2. drop code/tables/bullets from the spoken text
        boolean structured = STRUCT_RE.matcher(text).find();
        // Headings are not removed at this step; clean only strips their hash marks.
        String spoken = clean(text.replaceAll("```[\\s\\S]*?```", " ")
                .replaceAll("(?m)^\\s*\\|.*$", " ")
                .replaceAll("(?m)^\\s*(?:[-*•]|\\d+\\.)\\s+.*$", ""));
        if (spoken.isEmpty()) return "Done. Full details are on your screen.";
        // 3. short already-speakable → as-is (nothing lost)
        if (!structured && spoken.length() <= 280) return spoken;
        // 4. condense to ≤260 chars
        if (spoken.length() > 260) {
            String part = spoken.substring(0, 260).replaceAll("\\s+\\S*$", "")
                    .replaceAll("[,;:\\s]+$", "");
            spoken = part + ".";
        }
        return spoken + " Full details are on your screen.";
    }

    /**
     * The same text always maps to the same 40-hex-character SHA-1 name plus ".bin", across runs;
     * hashCode is used only if hashing throws.
     */
    private File cacheFileFor(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return new File(ttsCacheDir, sb + ".bin");
        } catch (Exception e) {
            return new File(ttsCacheDir, Math.abs(text.hashCode()) + ".bin");
        }
    }

    /**
     * The buffer is sized from the file length, and the loop repeats because read may return fewer
     * bytes. If the file ends early, the rest of the buffer stays zero.
     */
    private static byte[] readBytes(File f) throws Exception {
        byte[] buf = new byte[(int) f.length()];
        try (FileInputStream fis = new FileInputStream(f)) {
            int off = 0;
            while (off < buf.length) {
                int r = fis.read(buf, off, buf.length - off);
                if (r <= 0) break;
                off += r;
            }
        }
        return buf;
    }
}
