/*
 * Covers Both mode, which puts two instances on the stage at once. With two instances holding an
 * address, the stage gets three children, stacked vertically in portrait and laid out horizontally
 * after a landscape configuration change; with one instance, Both is refused with a toast.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 6: Both mode. */
public class BothModeTest extends AppTestBase {
    @Test
    public void twoInstancesStackInPortraitAndSitSideBySideInLandscape() {
        signedIn();
        windowsPcAtStandIn();
        MainActivity a = start();
        click(a.findViewById(R.id.btnSplit), "Both");
        LinearLayout stage = a.findViewById(R.id.stageContainer);
        // The two panes sit at indexes 0 and 2, with one more view between them, which is why the
        // titles are checked there.
        assertEquals(3, stage.getChildCount());
        assertEquals(LinearLayout.VERTICAL, stage.getOrientation());
        assertTrue(shows(stage.getChildAt(0), "Linux · Linux Server"));
        assertTrue(shows(stage.getChildAt(2), "Win · Windows PC"));

        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers alone does not reach the running activity; configurationChange hands it
        // the new orientation, and the stage view read earlier must reorient in place with its
        // children kept.
        controller.configurationChange(new Configuration(a.getResources().getConfiguration()));
        assertEquals(LinearLayout.HORIZONTAL, stage.getOrientation());
        assertEquals(3, stage.getChildCount());
    }

    @Test
    public void oneInstanceIsRefusedWithAToast() {
        signedIn();
        MainActivity a = start();
        click(a.findViewById(R.id.btnSplit), "Both");
        assertEquals("Add a second instance with an address to use Both.", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isSplitMode());
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.stageContainer)).getChildCount());
    }
}
