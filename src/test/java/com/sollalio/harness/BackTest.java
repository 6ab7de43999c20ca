/*
 * Checks Back handling in MainActivity. From each non-chat tab of the bottom bar, one Back shows
 * the chat tab again; from Chat, a first Back only shows a toast, and a second moves the task to
 * the back.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: Back returns to Chat, then two quick backs send the app to the background. */
public class BackTest extends AppTestBase {
    @Test
    public void backGoesToChatThenTwoQuickBacksMoveTheTaskBack() {
        MainActivity a = start();
        for (String tab : new String[]{"crew", "brain", "desk", "settings"}) {
            a.findViewById(R.id.bottomNav).findViewWithTag(tab).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.otherTab).getVisibility());
            a.onBackPressed();
            assertEquals(View.VISIBLE, a.findViewById(R.id.chatTab).getVisibility());
            assertEquals("chat", a.currentTab());
        }
        // Chat is already showing, so this Back only warns, and isTaskMovedToBack stays false
        // until the next press.
        a.onBackPressed();
        assertEquals("Press back again to leave Kara", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
