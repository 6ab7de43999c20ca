/*
 * Signs in on the chat pane's card against the local test server, first with a PIN the server
 * rejects and then with one it accepts. It checks the error text, the stored token, the connected
 * line, the hidden sub area and the instance strip.
 */
package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** Job 3: sign in on the chat pane's card. */
public class SignInTest extends AppTestBase {
    @Test
    public void wrongPinShowsTheErrorAndTheRightOneConnects() {
        KaraInstance k = store.find("linux-server");
        // Points the seeded Linux instance at the test server before the activity starts, so the
        // card signs in there.
        k.url = server.url();
        store.upsert(k);
        MainActivity a = start();
        ChatPane pane = pane(a);
        ((EditText) pane.findViewWithTag("user")).setText("kara");
        ((EditText) pane.findViewWithTag("pin")).setText("9999");
        click(pane, "Sign in");
        TextView err = pane.findViewWithTag("err");
        waitFor("error", () -> err.getText().length() > 0);
        assertEquals("wrong user name or PIN (401)", err.getText().toString());
        // A failed sign-in must leave no token stored.
        assertEquals("", store.find(k.id).token);

        ((EditText) pane.findViewWithTag("pin")).setText("1234");
        click(pane, "Sign in");
        waitFor("link", () -> shows(pane, "● connected as kara"));
        assertTrue(store.find(k.id).token.length() > 0);
        // Once connected, the container holding the view tagged sub is expected to be hidden.
        assertEquals(View.GONE, ((View) pane.findViewWithTag("sub").getParent()).getVisibility());
        assertTrue(shows(a.findViewById(R.id.instanceTabs), "● Linux Server"));
    }
}
