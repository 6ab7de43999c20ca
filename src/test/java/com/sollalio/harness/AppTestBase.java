package com.sollalio.harness;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import kara.server.KaraServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the Kara stand-in on 127.0.0.1 for each test and gives the app's own steps to the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected KaraServer server;
    protected InstanceStore store;

    @Before
    public void startStandIn() throws Exception {
        server = new KaraServer("kara", "1234", new File("stubs/kara-server/notes")).start(0);
        store = new InstanceStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStandIn() throws Exception {
        KaraHub.resetForTests();
        server.shutdown();
    }

    /**
     * Runs the main looper until cond holds, as the app's callbacks land there; its clock moves on
     * with the wait, so the app's delayed steps come due as on a device.
     */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Stores the Linux Server instance at the stand-in's address, signed in through KaraApi.login. */
    protected KaraInstance signedIn() {
        KaraInstance k = store.find("linux-server");
        k.url = server.url();
        JSONObject[] got = new JSONObject[1];
        KaraApi.login(k.url, "kara", "1234", (r, e) -> got[0] = r);
        waitFor("sign-in", () -> got[0] != null);
        k.token = got[0].optString("token");
        k.user = "kara";
        store.upsert(k);
        return k;
    }

    /** Stores the Windows PC instance at the stand-in's address too, not signed in. */
    protected void windowsPcAtStandIn() {
        KaraInstance w = store.find("windows-pc");
        w.url = server.url();
        store.upsert(w);
    }

    /** The activity that start() built, to take it through pause and resume as a device does. */
    protected static ActivityController<MainActivity> controller;

    protected static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** MainActivity on the signed-in stand-in, once the link to it is up. */
    protected MainActivity startConnected() {
        KaraInstance k = signedIn();
        MainActivity a = start();
        waitFor("link", () -> "connected".equals(KaraHub.get(a).state(k.id)));
        return a;
    }

    /** The chat pane on the stage, the first one in Both mode. */
    protected static ChatPane pane(MainActivity a) {
        return (ChatPane) ((LinearLayout) a.findViewById(R.id.stageContainer)).getChildAt(0);
    }

    /** The first visible view under root whose text is text, or starts with it when prefix is set. */
    protected static View find(View root, String text, boolean prefix) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            String t = ((TextView) root).getText().toString();
            if (prefix ? t.startsWith(text) : t.equals(text)) return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text, prefix);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first view under root, root itself included, that matches. */
    protected static View first(View root, java.util.function.Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = first(g.getChildAt(i), match);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Presses one of a dialog's buttons, whose listener runs on the main looper. */
    protected static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog when it has this title, else null. */
    protected static android.app.AlertDialog dialog(String title) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d != null && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    protected static boolean shows(View root, String text) { return find(root, text, true) != null; }

    protected static void click(View root, String text) {
        View v = find(root, text, false);
        assertTrue("no view showing " + text, v != null);
        // A card's listener sits on the card, around the text.
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
