/*
 * Starts the activity with only the seeded instances and checks the first screen. It expects the
 * instance strip, the five bottom tabs with their icons, no empty-setup card, and the sign-in card
 * for the Linux instance.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the start screen. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsSeededStripFiveTabsAndTheSignInCard() {
        MainActivity a = start();
        assertEquals(Arrays.asList("🔑 Linux Server", "＋ Windows PC"), StartApp.texts(a.findViewById(R.id.instanceTabs)));
        assertEquals(Arrays.asList("💬", "Chat", "🛠", "Crew", "✦", "Brain", "◉", "Desk", "⚙", "Settings"),
                StartApp.texts(a.findViewById(R.id.bottomNav)));
        assertEquals(View.GONE, a.findViewById(R.id.emptySetupCard).getVisibility());
        assertTrue(StartApp.texts(a.findViewById(R.id.stageContainer)).containsAll(
                Arrays.asList("Linux · Linux Server", "Sign in to Kara", "Sign in")));
    }
}
