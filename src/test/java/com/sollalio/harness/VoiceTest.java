/*
 * Exercises voice through the activity and chat pane, with Robolectric shadows acting as the
 * device. device() chooses microphone permission, an on-device recognizer and a working or failing
 * media player, and open() starts a connected activity and readies text to speech. hear() then
 * feeds recognizer results and type() sends text. Tests check what the pane shows, which audio
 * sources the player got and what device speech said. waitListening tracks the last recognizer so
 * that each wait needs a fresh session.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: voice, through KaraVoiceEngine as MainActivity and ChatPane join it. */
public class VoiceTest extends AppTestBase {

    private MainActivity a;
    private ChatPane pane;
    /** The audio files MediaPlayer got; null while the device's player fails. */
    private List<String> played;

    /** The device: mic permission, an on-device recognizer, a media player. */
    private void device(boolean mic, boolean recognizer, boolean player) {
        Application app = RuntimeEnvironment.getApplication();
        if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registering a service for RecognitionService's interface makes the shadow package
        // manager report an installed recognizer.
        if (recognizer) {
            ResolveInfo ri = new ResolveInfo();
            ri.serviceInfo = new ServiceInfo();
            ri.serviceInfo.packageName = "com.example.speech";
            ri.serviceInfo.name = "Recognizer";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        }
        // With player false the provider returns no media info, so every data source fails.
        // Otherwise each source is recorded and reported as a 300 ms clip.
        played = player ? new ArrayList<>() : null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            if (played == null) return null;
            played.add(ds.toString());
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    private void open() {
        a = startConnected();
        pane = pane(a);
        // Fires the speech engine's init callback with SUCCESS, so device speech is ready before
        // any reply arrives.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static TextToSpeech tts() { return ShadowTextToSpeech.getLastTextToSpeechInstance(); }

    /** What the device's speech engine said. */
    private List<String> said() { return shadowOf(tts()).getSpokenTextList(); }

    /**
     * Delivers the given phrases as the latest recognizer's results, in the order given.
     */
    private static void hear(String... heard) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    /**
     * Reads EXTRA_MAX_RESULTS from the latest recognizer's last start, which tells a command
     * session (1) from the wake loop (4).
     */
    private static int recognizerMaxResults() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0);
    }

    /**
     * Finds the mic button by its content description and taps it.
     */
    private void tapMic() {
        first(pane, v -> "Talk to Kara".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
    }

    /**
     * Types into the chat input and taps Send, the same path a typed turn takes.
     */
    private void type(String text) {
        ChatTest.input(pane).setText(text);
        click(pane, "Send");
    }

    @Test
    public void micTapSendsTheRecognizedTextAndTheSpokenReplyListensAgain() {
        // Mic, recognizer and player are all present, so the tap goes to the recognizer and
        // replies are played as audio.
        device(true, true, true);
        open();
        tapMic();
        assertTrue(StartApp.texts(pane).toString(), shows(pane, "Listening…"));
        assertEquals(1, recognizerMaxResults());
        hear("what is the weather");
        assertTrue(shows(pane, "what is the weather") && shows(pane, "Working…"));
        // Played clips, Send back and Listening again together mean the spoken reply finished and
        // a new command session opened. Device speech stays unused because the player worked.
        waitFor("listening again", () -> played.size() == 2 && shows(pane, "Send") && shows(pane, "Listening…"));
        assertTrue(said().isEmpty());
    }

    @Test
    public void withoutTheMicPermissionATapAsksAndTalksOnceGranted() {
        device(false, true, true);
        open();
        // open() is expected to have asked for the mic already, and denying it leaves a tap to ask
        // again.
        answerPermissions(false);
        tapMic();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertFalse(shows(pane, "Listening…"));
        // Pausing and resuming around the answer mirrors the permission dialog covering the app.
        // Listening is then expected to start without another tap.
        controller.pause();
        answerPermissions(true);
        controller.resume();
        waitFor("talk", () -> recognizerMaxResults() == 1);
        assertTrue(shows(pane, "Listening…"));
    }

    /** Answers the activity's open permission request as the system does once the user chose. */
    private void answerPermissions(boolean grant) {
        // Builds the result intent that Activity's hidden dispatchRequestPermissionsResult takes
        // and calls it by reflection, so the activity's permission callback runs as it would on a
        // device.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[ask.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On grant the shadow application must hold the permission too, or later permission checks
        // would still see it denied.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, ask.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        waitFor("permission answer", () -> true);
    }

    @Test
    public void inBothModeAMicTapGrantedLaterRecordsForTheTappedPanesServer() throws Exception {
        // With the Windows instance active in split mode and no recognizer, the granted tap is
        // expected to start a recording for the tapped pane's server.
        windowsPcAtStandIn();
        store.setActiveId("windows-pc");
        store.setSplitMode(true);
        device(false, false, true);
        open();
        answerPermissions(false);
        tapMic();
        controller.pause(); // the permission dialog covers the app, which resumes after the answer
        answerPermissions(true);
        controller.resume();
        // The recording is found by its kara_stt_ prefix in the cache directory and given 1000
        // bytes, which the server's reply is expected to echo.
        File[] rec = a.getCacheDir().listFiles((d, n) -> n.startsWith("kara_stt_"));
        Files.write(rec[0].toPath(), new byte[1000]);
        Thread.sleep(25_500); // a recording with no speech in it stops itself after 25 s
        waitFor("sent when the recording times out", () -> shows(pane, "heard 1000 bytes of audio/mp4"));
    }

    @Test
    public void withoutAudioTheDeviceSpeaksTheReply() {
        // Without a player every clip fails, so the reply is expected to be spoken by device
        // speech, one sentence at a time.
        device(false, false, false);
        open();
        type("Hello there friend. How are you today?");
        waitFor("spoken", () -> said().size() == 3 && shows(pane, "Send"));
        assertEquals(Arrays.asList("Kara stand-in got your message:", "Hello there friend.", "How are you today?"), said());
    }

    @Test
    public void stopAndMuteCutSpeechAtOnce() {
        device(false, false, true);
        open();
        // Twenty sentences make a reply long enough to still be speaking when Stop is tapped.
        type(String.join(" ", java.util.Collections.nCopies(20, "A short sentence.")));
        waitFor("speaking", () -> shows(pane, "Speaking · tap mic to interrupt") && shows(pane, "Stop"));
        // Stop must end speech at once and return the voice bar to idle, and the turn then ends
        // with Send shown again.
        click(pane, "Stop");
        assertFalse(a.voiceEngine().isSpeaking());
        assertTrue(shows(pane, "Tap the mic to talk"));
        waitFor("aborted", () -> shows(pane, "Send"));

        type("Another long answer please. With more sentences here.");
        waitFor("speaking", () -> shows(pane, "Speaking · tap mic to interrupt"));
        // The speaker button mutes, which must cut speech at once and save speak as false.
        click(pane, "🔊");
        assertTrue(shows(pane, "🔇"));
        assertFalse(a.voiceEngine().isSpeaking());
        assertFalse(SettingsPane.prefs(a).getBoolean("speak", true));
    }

    @Test
    public void shortenLongRepliesSpeaksTwoSentencesAndTheScreenPointer() {
        // Concise voice is stored before the activity starts.
        SettingsPane.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("concise_voice", true).apply();
        device(false, false, false);
        open();
        type("One thing here. Two things here. Three things here.");
        waitFor("spoken", () -> said().size() == 3 && shows(pane, "Send"));
        // With concise voice on, only the reply's first sentence is spoken, followed by the
        // pointer to the screen.
        assertEquals(Arrays.asList("Kara stand-in got your message:", "One thing here.", "Full details are on your screen."), said());
        // A [SPOKEN] block of seventy words with no closing tag is expected to be spoken as one
        // utterance, ending with a period and then the pointer.
        type("[SPOKEN]" + String.join(" ", java.util.Collections.nCopies(70, "wonderful")));
        waitFor("the unclosed block spoken", () -> said().size() == 4 && shows(pane, "Send"));
        assertTrue(said().get(3), said().get(3).endsWith("wonderful. Full details are on your screen."));
    }

    @Test
    public void longPressSpeaksTheBriefAndAToolFirstVoiceTurnSaysOneCachedFiller() throws Exception {
        device(true, true, true);
        open();
        type("hi");
        waitFor("reply", () -> shows(pane, "Send") && !a.voiceEngine().isSpeaking());
        // The last row of the chat log is the reply, and a long press on it is expected to play
        // exactly one more clip.
        LinearLayout log = ChatTest.log(pane);
        TextView reply = (TextView) log.getChildAt(log.getChildCount() - 1);
        int before = played.size();
        reply.performLongClick();
        waitFor("brief", () -> played.size() == before + 1);

        // Switching to Crew and back returns to Chat before the mic tap.
        a.findViewById(R.id.bottomNav).findViewWithTag("crew").performClick();
        a.onBackPressed();
        tapMic();
        // A command that needs a tool brings up an approval card. After Allow, exactly one clip is
        // expected to be cached under kara_tts.
        hear("run uptime");
        waitFor("card", () -> shows(pane, "Allow"));
        click(pane, "Allow");
        waitFor("turn", () -> shows(pane, "Send") && shows(pane, "✓ shell"));
        File[] cached = new File(a.getCacheDir(), "kara_tts").listFiles();
        assertEquals(1, cached.length);

        // With the server down, playing the filler again can only come from the cached file.
        server.shutdown();
        String filler = null;
        // Cache files are named by the phrase's SHA-1 plus .bin, so the cached filler is found by
        // hashing each candidate phrase.
        for (String f : new String[]{"Let me check.", "One moment.", "Give me a sec.", "On it.", "Let me look."}) {
            if (cached[0].getName().equals(sha1(f) + ".bin")) filler = f;
        }
        int n = played.size();
        a.voiceEngine().sayShortCached(filler);
        waitFor("replayed from disk", () -> played.size() == n + 1);
    }

    @Test
    public void aClipTheServerCouldNotRenderIsSpokenByTheDeviceWithoutWaiting() throws Exception {
        device(false, false, true);
        open();
        // Caches a clip for the first phrase only and then stops the server, so the second phrase
        // cannot be rendered there.
        File first = new File(a.getCacheDir(), "kara_tts/" + sha1("First thing.") + ".bin");
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), new byte[300]);
        server.shutdown();
        long t0 = SystemClock.uptimeMillis();
        a.voiceEngine().sayShortCached("First thing.");
        a.voiceEngine().sayShortCached("Second thing.");
        // The first phrase plays from disk and the second falls to device speech, and the whole
        // exchange must finish within six seconds.
        waitFor("the second clip", () -> said().size() == 1);
        assertEquals(1, played.size());
        assertTrue(SystemClock.uptimeMillis() - t0 < 6000);
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes, the form the cache file names are checked against.
     */
    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The recognizer the last waitListening accepted, so each wait needs a newer one.
     */
    private SpeechRecognizer lastListener;

    /** Waits for a new live recognizer session: 4 results for the wake loop, 1 for a command. */
    private void waitListening(String what, int maxResults) {
        // A session counts only if the recognizer is new, not destroyed, started with the expected
        // result count, and not overlapping speech.
        waitFor(what, () -> {
            SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            return r != lastListener && !shadowOf(r).isDestroyed() && recognizerMaxResults() == maxResults
                    && !a.voiceEngine().isSpeaking();
        });
        lastListener = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void handsFreeWakeWordStopPhraseAndBareMediaCommands() throws Exception {
        device(true, true, true);
        open();
        // Hands-free is on by default, so open() alone is expected to start the wake loop.
        waitListening("wake loop", 4);
        // Wake word and command arrive in one phrase, and the command is expected to be sent
        // without the wake word.
        hear("hey kara, what time is it");
        assertTrue(shows(pane, "what time is it"));
        waitListening("expectReply listens again", 1);
        // A stop phrase is expected to end the exchange and return to the wake loop.
        hear("stop talking");
        waitListening("wake loop after going quiet", 4);
        assertEquals(3, played.size());

        // The bare wake word is expected to open a command session rather than send anything.
        hear("kara");
        waitListening("command after the bare wake word", 1);
        hear("what day is it");
        waitListening("listens again", 1);
        assertTrue(shows(pane, "what day is it"));

        // Thanks is expected to end follow-up listening. A bare pause with no media started must
        // then add no chat row.
        hear("thanks");
        waitListening("wake loop", 4);
        int rows = ChatTest.log(pane).getChildCount();
        hear("pause");
        waitListening("wake loop again", 4);
        assertEquals(rows, ChatTest.log(pane).getChildCount());
        // Once the server has sent a media command, the same bare pause is expected to be sent as
        // a chat message.
        server.push(new JSONObject().put("type", "media_command").put("command", "load"));
        server.push(new JSONObject().put("type", "notify").put("text", "playing"));
        waitFor("media event", () -> shows(pane, "🔔 playing"));
        hear("pause");
        waitFor("pause sent", () -> shows(pane, "pause"));
    }

    @Test
    public void theWakeLoopListensOnTheChatTabOnly() {
        device(true, true, true);
        open();
        waitListening("wake loop", 4);
        // Leaving Chat must destroy the listening recognizer, and going back must start a new wake
        // loop.
        a.findViewById(R.id.bottomNav).findViewWithTag("crew").performClick();
        assertTrue(shadowOf(lastListener).isDestroyed());
        a.onBackPressed();
        waitListening("wake loop on Chat again", 4);
    }

    @Test
    public void aTurnWithNothingSpokenPutsTheVoiceBarBackToIdle() {
        // With speech and hands-free off the turn plays nothing, yet the bar must still return to
        // idle rather than stay on Working.
        SettingsPane.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("speak", false).putBoolean("handsfree", false).apply();
        device(false, false, true);
        open();
        type("hello");
        waitFor("reply", () -> shows(pane, "Send"));
        assertTrue(shows(pane, "Tap the mic to talk"));
        assertFalse(shows(pane, "Working…"));
    }

    @Test
    public void withoutARecognizerTheRecordingGoesToTheServer() throws Exception {
        // Mic granted but no recognizer, so a tap starts a recording and a second tap stops it and
        // sends the file to the server.
        device(true, false, true);
        open();
        tapMic();
        assertTrue(shows(pane, "🎙 Listening… tap mic when done"));
        File[] rec = a.getCacheDir().listFiles((d, n) -> n.startsWith("kara_stt_"));
        assertEquals(1, rec.length);
        // Gives the empty recording 1000 bytes, so the server's reply can be checked by size.
        Files.write(rec[0].toPath(), new byte[1000]);
        tapMic();
        waitFor("sent", () -> shows(pane, "heard 1000 bytes of audio/mp4"));
    }

    @Test
    public void aRecognizerFailingForATapRecordsInstead() {
        device(true, true, true);
        open();
        tapMic();
        // A recognizer error during a tapped session is expected to switch to recording rather
        // than end the turn.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(shows(pane, "🎙 Listening… tap mic when done"));
        assertTrue(a.voiceEngine().isRecordingFallback());
    }
}
