package com.sollalio.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the web panel. */
public class WebPanelTest extends AppTestBase {

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void loadsTheInstanceKeepsItsOriginInsideAndDownloadsWithTheToken() {
        KaraInstance k = signedIn();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebPanelActivity.class)
                .putExtra(WebPanelActivity.EXTRA_ID, k.id);
        WebPanelActivity p = Robolectric.buildActivity(WebPanelActivity.class, open).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(k.url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals("Linux Server", p.getTitle().toString());

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(k.url + "/chat")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/doc")));
        Intent out = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/doc", out.getDataString());

        shadowOf(web).getDownloadListener().onDownloadStart(k.url + "/files/report.pdf", "ua", null, "application/pdf", 10);
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/other.pdf", "ua", null, "application/pdf", 10);
        DownloadManager dm = (DownloadManager) p.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders()
                .contains(new Pair<>("Authorization", "Bearer " + k.token)));
        assertTrue(shadowOf(shadowOf(dm).getRequest(1)).getRequestHeaders().isEmpty());
    }

    @Test
    public void anUnknownInstanceFinishesAtOnce() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebPanelActivity.class)
                .putExtra(WebPanelActivity.EXTRA_ID, "nobody");
        assertTrue(Robolectric.buildActivity(WebPanelActivity.class, open).setup().get().isFinishing());
    }
}
