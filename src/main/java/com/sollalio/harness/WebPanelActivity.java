/*
 * Opens an instance's web UI in a full-screen WebView and keeps navigation, permissions and
 * downloads tied to the instance's origin. onCreate looks up the instance from the EXTRA_ID extra
 * and derives origin from its URL. It then wires a WebViewClient, a WebChromeClient and a download
 * listener that all consult sameOrigin(). The stored token is written once into the page's
 * localStorage after a same-origin load, and is also attached to same-origin downloads. Fullscreen
 * video and the file chooser keep their pending callbacks in fields, so back presses and activity
 * results can complete them.
 */
package com.sollalio.harness;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * A Kara instance's full web UI in an Android WebView, on its own Activity.
 *
 * File uploads work via the <input type="file"> chooser; downloads are handed
 * to DownloadManager (with the instance's bearer token attached when the URL
 * is on the same origin).
 */
public class WebPanelActivity extends AppCompatActivity {

    /**
     * Intent extra carrying the instance id that onCreate passes to InstanceStore.find.
     */
    public static final String EXTRA_ID = "instance_id";

    private WebView web;
    private FrameLayout root;
    private View customFsView;
    private WebChromeClient.CustomViewCallback customFsCb;
    /**
     * Scheme and authority of the instance URL joined with "://". Because the authority includes
     * the port, a different port counts as a different origin.
     */
    private String origin;
    private ValueCallback<Uri[]> fileCb;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. It completes the pending WebView request with the chosen URIs, or null when
     * the user cancels, then clears fileCb so the next request starts fresh.
     */
    private final ActivityResultLauncher<Intent> chooser = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                if (fileCb == null) return;
                fileCb.onReceiveValue(WebChromeClient.FileChooserParams
                        .parseResult(r.getResultCode(), r.getData()));
                fileCb = null;
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        KaraInstance a = new InstanceStore(this).find(getIntent().getStringExtra(EXTRA_ID));
        // An unknown id, or an instance without a URL, closes the activity before any view is
        // built.
        if (a == null || !a.hasUrl()) { finish(); return; }

        setTitle(a.name);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Uri u = Uri.parse(a.url);
        origin = u.getScheme() + "://" + u.getAuthority();

        root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Block third-party cookies in this web view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // A missing token becomes empty, which switches off both the localStorage seeding and the
        // download header.
        final String token = a.token == null ? "" : a.token;

        web.setWebViewClient(new WebViewClient() {
            // One client is created per activity, so the seeding script runs at most once, even
            // across the reload it triggers.
            private boolean seeded;

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri target = req.getUrl();
                // Same-origin links load in place. Anything else is sent to an external app, and
                // is dropped silently if no app can open it.
                if (sameOrigin(target)) return false; // load in place
                try { startActivity(new Intent(Intent.ACTION_VIEW, target)); } catch (Exception ignored) {}
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Seed the bearer token so the website doesn't show a login
                // screen, then reload once so it boots already-authenticated.
                if (!seeded && !token.isEmpty() && sameOrigin(Uri.parse(url))) {
                    seeded = true;
                    // JSONObject.quote turns the token into a valid JavaScript string literal. The
                    // script returns 'reload' only when the stored value differed, so a page that
                    // already holds the token is not reloaded. evaluateJavascript delivers the
                    // result JSON-encoded, with quotes, which is why contains() is used.
                    v.evaluateJavascript(
                            "(function(){try{var t=" + JSONObject.quote(token)
                            + ";if(localStorage.getItem('kara_token')!==t){localStorage.setItem('kara_token',t);return 'reload';}}"
                            + "catch(e){}return 'ok';})()",
                            r -> { if (r != null && r.contains("reload")) v.reload(); });
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Requests from the instance origin are granted every resource they ask for;
                // requests from any other origin are denied.
                if (sameOrigin(req.getOrigin())) {
                    runOnUiThread(() -> req.grant(req.getResources()));
                } else {
                    req.deny();
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is already showing is declined at once
                // through its own callback.
                if (customFsView != null) { callback.onCustomViewHidden(); return; }
                customFsView = view; customFsCb = callback;
                if (getSupportActionBar() != null) getSupportActionBar().hide();
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            @Override
            public void onHideCustomView() {
                // The same teardown is repeated in onBackPressed; keep the two in step when
                // changing either.
                if (customFsView == null) return;
                root.removeView(customFsView);
                customFsView = null;
                if (customFsCb != null) { customFsCb.onCustomViewHidden(); customFsCb = null; }
                if (getSupportActionBar() != null) getSupportActionBar().show();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Any earlier pending request is answered with null first, so it is not left
                // waiting once its callback is replaced.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    // Returning false when no chooser can be launched tells the WebView that no
                    // selection is coming.
                    chooser.launch(params.createIntent());
                    return true;
                } catch (Exception e) {
                    fileCb = null;
                    return false;
                }
            }
        });

        web.setDownloadListener((url, ua, cd, mime, len) -> {
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // The bearer header is added only for same-origin URLs and only when a token
                // exists.
                if (sameOrigin(Uri.parse(url)) && !token.isEmpty())
                    req.addRequestHeader("Authorization", "Bearer " + token);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name is guessed from the URL, Content-Disposition and MIME type, and
                // the file is saved to the public Downloads folder.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, cd, mime));
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) dm.enqueue(req);
                Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // DownloadManager takes only http and https links, so a blob: or data: file fails.
                Toast.makeText(this, "Couldn't download that file.", Toast.LENGTH_SHORT).show();
            }
        });

        web.loadUrl(a.url);
    }

    /**
     * A null URI or one without a scheme, such as a relative path, never matches. Otherwise scheme
     * and authority are compared with origin, ignoring case.
     */
    private boolean sameOrigin(Uri target) {
        if (target == null || target.getScheme() == null) return false;
        String o = target.getScheme() + "://" + target.getAuthority();
        return origin.equalsIgnoreCase(o);
    }

    @Override
    public boolean onSupportNavigateUp() { finish(); return true; }

    @Override
    public void onBackPressed() {
        // leave fullscreen video first, then go back inside the web view
        if (customFsView != null) {
            root.removeView(customFsView);
            customFsView = null;
            if (customFsCb != null) { customFsCb.onCustomViewHidden(); customFsCb = null; }
            if (getSupportActionBar() != null) getSupportActionBar().show();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return;
        }
        // Once fullscreen is closed, back moves through the WebView's history before the activity
        // itself is left.
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // web is null when onCreate finished early, so it is checked before stopping and
        // destroying the WebView.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
