/*
 * Drives the Settings tab through the activity, opening it from the bottom bar. It checks that the
 * server's permission mode loads and saves, and that the three voice switches land in preferences
 * and take effect on Chat after going back. It also checks that the update check compares builds
 * and opens the download, and that the instance manager, web settings and sign-out respond.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the Settings tab. */
public class SettingsTest extends AppTestBase {

    /**
     * Set by each test with start or startConnected before settings() runs, because settings()
     * looks up views in it.
     */
    private MainActivity a;

    /**
     * Taps the settings entry on the bottom bar and returns the single child it placed in
     * otherTab, which is the view the tests search.
     */
    private View settings() {
        a.findViewById(R.id.bottomNav).findViewWithTag("settings").performClick();
        return ((ViewGroup) a.findViewById(R.id.otherTab)).getChildAt(0);
    }

    @Test
    public void permissionModeLoadsAndSavesAndVoiceBoxesApplyBackOnChat() {
        KaraInstance k = signedIn();
        a = start();
        View s = settings();
        // Loading is asynchronous, and the synced line naming the server's address is what shows
        // that the server settings have arrived.
        waitFor("load", () -> shows(s, "Synced with " + k.url));
        Spinner mode = (Spinner) first(s, v -> v instanceof Spinner);
        // Position 0 is the mode the server starts with. Position 2 is expected to save as plan,
        // which is checked by reading the settings back from the server.
        assertEquals(0, mode.getSelectedItemPosition());
        mode.setSelection(2);
        click(s, "Save Server Settings");
        waitFor("save", () -> shows(s, "✓ Settings saved to Linux Server"));
        JSONObject[] got = new JSONObject[1];
        KaraApi.settings(store.find(k.id), (r, e) -> got[0] = r);
        waitFor("settings", () -> got[0] != null);
        assertEquals("plan", got[0].optJSONObject("permissions").optString("mode"));

        // Each click flips a switch away from its default (speak off, concise voice on, hands-free
        // off), as the three preference reads below require.
        click(s, "Speak replies out loud (Kara server voice + fallback)");
        click(s, "Shorten long replies to 2 sentences (off = read all text aloud)");
        click(s, "Hands-free wake word (\"Kara\") & continuous talk");
        assertFalse(SettingsPane.prefs(a).getBoolean("speak", true));
        assertTrue(SettingsPane.prefs(a).getBoolean("concise_voice", false));
        assertFalse(SettingsPane.prefs(a).getBoolean("handsfree", true));

        // Back returns to Chat, where the saved choices must already apply: the mute icon, concise
        // speech in the engine, and the hands-free switch off.
        a.onBackPressed();
        ChatPane pane = pane(a);
        assertTrue(shows(pane, "🔇"));
        assertTrue(a.voiceEngine().isConciseVoice());
        assertFalse(((android.widget.Switch) first(pane, v -> v instanceof android.widget.Switch)).isChecked());
    }

    @Test
    public void updateCheckOffersANewerBuildAndSaysUpToDateOtherwise() {
        signedIn();
        a = start();
        View s = settings();
        waitFor("load", () -> shows(s, "Synced with"));
        // The server first offers build 1, which the app is expected to count as current. Build 5
        // then counts as newer and brings the offer dialog.
        server.publishApp(1, "1.0");
        click(s, "⬇ Check for App Update (APK)");
        waitFor("up to date", () -> shows(s, "✓ You're on the latest Kara app (v1.0, build 1)"));
        server.publishApp(5, "1.4");
        click(s, "⬇ Check for App Update (APK)");
        waitFor("offer", () -> shows(s, "Update available: v1.4 (build 5)"));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer is expected to start a view of the APK's download address on the
        // same server.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(server.url() + "/downloads/kara-harness.apk", download.getDataString());
    }

    @Test
    public void signOutManageAndWebSettings() {
        a = startConnected();
        KaraInstance k = store.find("linux-server");
        View s = settings();
        click(s, "Manage Kara Instances (Linux / Windows)");
        assertEquals("Kara instances", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(s, "Open Advanced Web Settings & Keys ↗");
        assertEquals(WebPanelActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Signing out is expected to clear the active instance's token and set its link to idle.
        // Chat then shows the sign-in card again and the strip marks the instance with ◐.
        click(s, "Sign Out of Active Instance");
        assertEquals("", store.find(k.id).token);
        assertEquals("idle", KaraHub.get(a).state(k.id));
        a.onBackPressed();
        assertTrue(shows(pane(a), "Sign in to Kara"));
        assertTrue(shows(a.findViewById(R.id.instanceTabs), "◐ Linux Server"));
    }
}
