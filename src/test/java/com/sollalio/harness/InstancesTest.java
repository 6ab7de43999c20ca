/*
 * Manages instances through the ⚙ list and its editor dialog: adding one that the probe reaches,
 * refusing an empty address, saving on a second press after a failed probe, and deleting after a
 * confirmation. openEditor picks a list item by position, and the form's fields are read by child
 * index (0 for the name, 2 for the address, 4 for the status line), so both depend on the dialog's
 * layout.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kara.server.KaraServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: manage instances through the ⚙ list and the editor. */
public class InstancesTest extends AppTestBase {

    /**
     * In these tests, item 0 opens Linux Server, item 1 opens Windows PC, and item 2 opens an
     * empty editor for a new instance.
     */
    private AlertDialog openEditor(MainActivity a, int item) {
        a.findViewById(R.id.btnManage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static LinearLayout form(AlertDialog d) { return (LinearLayout) shadowOf(d).getView(); }

    @Test
    public void addingAnInstanceProbesSavesAndMakesItActive() {
        MainActivity a = start();
        AlertDialog d = openEditor(a, 2);
        ((EditText) form(d).getChildAt(0)).setText("Stand-in");
        ((EditText) form(d).getChildAt(2)).setText(server.url() + "/");
        // The address was typed with a trailing slash, yet the stored url equals server.url(), so
        // saving trims it.
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor("save", () -> !d.isShowing());
        KaraInstance k = store.find(store.getActiveId());
        assertEquals("Stand-in", k.name);
        assertEquals(server.url(), k.url);
        // Three instances: the two the store starts with plus the new one, which appears on the
        // strip with the key mark.
        assertEquals(3, store.list().size());
        assertTrue(shows(a.findViewById(R.id.instanceTabs), "🔑 Stand-in"));
    }

    @Test
    public void emptyAddressIsRefusedAndAFailedProbeSavesOnTheSecondSave() throws Exception {
        MainActivity a = start();
        AlertDialog d = openEditor(a, 1);
        TextView status = (TextView) form(d).getChildAt(4);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter the address first.", status.getText().toString());

        // A server started on a free port and shut down at once leaves an address where nothing
        // answers, so the probe must fail.
        KaraServer gone = new KaraServer("kara", "1234", null).start(0);
        String url = gone.url();
        gone.shutdown();
        ((EditText) form(d).getChildAt(2)).setText(url);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // The first save after a failed probe only reports the failure, leaving the dialog open
        // and the store unchanged; pressing Save again with the same address stores it without a
        // passing probe and makes windows-pc active.
        waitFor("probe failure", () -> status.getText().toString().startsWith("✗ Can't reach Kara there."));
        assertTrue(d.isShowing());
        assertEquals("", store.find("windows-pc").url);
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor("forced save", () -> !d.isShowing());
        assertEquals(url, store.find("windows-pc").url);
        assertEquals("windows-pc", store.getActiveId());
    }

    @Test
    public void deleteAsksThenRemovesTheInstanceItsPaneAndSocket() {
        KaraInstance k = signedIn();
        MainActivity a = start();
        KaraHub hub = KaraHub.get(a);
        waitFor("link", () -> "connected".equals(hub.state(k.id)));
        AlertDialog d = openEditor(a, 0);
        // The neutral button only opens a confirmation, and the store keeps both instances until
        // that dialog's positive button is pressed.
        press(d, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Linux Server?", shadowOf(ask).getTitle().toString());
        assertEquals(2, store.list().size());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // Confirming removes the instance, closes its link so send returns false, and clears its
        // pane from the stage, which then offers the remaining Windows PC.
        assertNull(store.find(k.id));
        assertEquals("idle", hub.state(k.id));
        assertFalse(hub.send(k.id, new org.json.JSONObject()));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.stageContainer)).getChildCount());
        assertEquals("Connect Windows PC", ((TextView) a.findViewById(R.id.emptyTitle)).getText().toString());
    }
}
