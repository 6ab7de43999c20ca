package com.sollalio.harness;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, and prints what the screen shows. Not a test:
 * the README's start command runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Kara AI Harness started");
        System.out.println("Strip: " + String.join(" | ", texts(a.findViewById(R.id.instanceTabs))));
        System.out.println("Bottom tabs: " + String.join(" | ", texts(a.findViewById(R.id.bottomNav))));
        View pane = a.findViewById(R.id.chatTab).getVisibility() == View.VISIBLE
                ? a.findViewById(R.id.chatTab) : a.findViewById(R.id.otherTab);
        System.out.println("Screen:");
        for (String t : texts(pane)) System.out.println("  " + t);
    }

    /** The non-empty texts of the visible TextViews (buttons included) under v, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }
}
