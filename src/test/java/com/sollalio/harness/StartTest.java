package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsSeededStripFiveTabsAndTheSignInCard() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("🔑 Linux Server", "＋ Windows PC"), StartApp.texts(a.findViewById(R.id.instanceTabs)));
        assertEquals(Arrays.asList("💬", "Chat", "🛠", "Crew", "✦", "Brain", "◉", "Desk", "⚙", "Settings"),
                StartApp.texts(a.findViewById(R.id.bottomNav)));
        assertEquals(View.GONE, a.findViewById(R.id.emptySetupCard).getVisibility());
        assertTrue(StartApp.texts(a.findViewById(R.id.stageContainer)).containsAll(
                Arrays.asList("Linux · Linux Server", "Sign in to Kara", "Sign in")));
    }
}
