/*
 * Checks MainActivity's shell behaviour under Robolectric: loading and restoring the site, back
 * navigation and teardown, which links stay in the WebView, progress and load errors, the file
 * chooser round trip, and file downloads. Each test drives the clients the activity installed on
 * its WebView, read back through ShadowWebView. Outcomes are checked through started intents,
 * toasts and shadow state. request builds the requests those clients receive and is shared with
 * AppUpdaterTest.
 */
package cn.evrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The WebView engine's request for a navigation or a resource. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Always a GET with a gesture, never a redirect, and with no headers. Only the URL and the
        // main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static boolean registered(BroadcastReceiver receiver) {
        // Compares by identity against the application's registered receivers, so it tells whether
        // this exact receiver instance is still registered.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() == receiver);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void launchLoadsHomeRestoresStateGoesBackAndTearsDown() {
        // setup runs the launch lifecycle. Keeping the controller allows the recreate and the
        // teardown later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        assertEquals("https://reader.example/", shadowOf(first.webView).getLastLoadedUrl());
        assertEquals(Color.rgb(245, 240, 231), first.getWindow().getStatusBarColor());
        View root = (View) first.webView.getParent();
        // Top and bottom insets of 24 and 48 must become the root view's padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());

        shadowOf(first.webView).pushEntryToHistory("https://reader.example/");
        shadowOf(first.webView).pushEntryToHistory("https://reader.example/books");
        // After recreate, the old WebView must be destroyed and the new activity must load the
        // later history entry rather than the home page.
        controller.recreate();
        MainActivity second = controller.get();
        assertNotSame(first, second);
        assertTrue(shadowOf(first.webView).wasDestroyCalled());
        assertEquals("https://reader.example/books", shadowOf(second.webView).getLastLoadedUrl());

        // Back steps through WebView history while it can. With one entry left, it finishes the
        // activity.
        second.onBackPressed();
        assertEquals("https://reader.example/", second.webView.getUrl());
        assertFalse(second.isFinishing());
        second.onBackPressed();
        assertTrue(second.isFinishing());

        assertTrue(registered(second.updater.downloadReceiver));
        // Teardown must shut down the updater's executor, unregister its download receiver and
        // destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(second.updater.executor.isShutdown());
        assertFalse(registered(second.updater.downloadReceiver));
        assertTrue(shadowOf(second.webView).wasDestroyCalled());
    }

    @Test
    public void siteLinksStayInTheWebViewAndOthersGoToAnOutsideApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = client(activity);
        // The www host over https stays in the WebView, so the client returns false and nothing
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.reader.example/a", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Plain http, another subdomain and an unknown update command are all claimed and sent to
        // ACTION_VIEW with the URL unchanged.
        for (String outside : new String[] {"http://reader.example/a", "https://shop.reader.example/",
                "examplereader://update/unknown"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(outside, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }

        // checkActivities(true) makes startActivity fail when no activity resolves the intent. The
        // link is still claimed, and a toast reports that no app can open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/", true)));
        assertEquals("没有可打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressErrorsAndCertificateFailures() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Progress below 100 shows the bar at that value; 100 hides it with GONE.
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        WebViewClient client = client(activity);
        // The WebResourceError is null in both calls, so the client must not depend on it. A
        // failed subresource leaves the page alone.
        client.onReceivedError(activity.webView, request("https://reader.example/app.js", false), null);
        assertEquals("https://reader.example/", shadowOf(activity.webView).getLastLoadedUrl());
        // Only a main-frame failure loads the bundled offline page, whose text must point back to
        // the site.
        client.onReceivedError(activity.webView, request("https://reader.example/", true), null);
        String offline = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/offline.html", offline);
        try (InputStream page = activity.getAssets().open(Uri.parse(offline).getLastPathSegment())) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("https://reader.example/"));
        }

        boolean[] cancelled = {false};
        // proceed throws, so any attempt to accept the certificate fails the test. cancel must be
        // called and a toast shown, with the SslError itself null.
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded past a certificate error"); }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("安全证书验证失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserResultOrCancelReachesThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        List<Uri[]> received = new ArrayList<>();
        // Collects every value the page's callback receives, null included, so that deliveries can
        // be counted.
        ValueCallback<Uri[]> page = received::add;

        assertTrue(chrome.onShowFileChooser(activity.webView, page, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        // A RESULT_OK with a data Uri reaches the page as a one-element array. The activity then
        // drops its stored callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0)[0]);
        assertNull(activity.fileCallback);

        assertTrue(chrome.onShowFileChooser(activity.webView, page, params));
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel still answers the page, with null, so every chooser request gets exactly one
        // answer.
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When nothing can take the chooser intent, onShowFileChooser returns false, keeps no
        // callback and shows a toast.
        assertFalse(chrome.onShowFileChooser(activity.webView, page, params));
        assertNull(activity.fileCallback);
        assertEquals("无法打开文件选择器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteFilesGoToDownloadManagerWithCookieAndOthersToAnOutsideApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CookieManager.getInstance().setCookie("https://reader.example/", "session=abc");
        // A file on the site is enqueued with the page's user agent and the site's cookie as
        // headers, saved as book.epub in the public Download folder, and confirmed with a toast.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "https://reader.example/files/book.epub", "ReaderUA", "attachment; filename=book.epub",
                "application/epub+zip", 1024);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request enqueued = shadowOf(dm).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(enqueued).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "ReaderUA")));
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowOf(enqueued).getDestination().getPath().endsWith("/Download/book.epub"));
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());

        // A file on another host is not enqueued: the request count stays 1 and the URL opens in
        // an outside app.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "https://cdn.example.org/book.epub", "ReaderUA", null, "application/epub+zip", 1024);
        assertEquals(1, shadowOf(dm).getRequestCount());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://cdn.example.org/book.epub", outside.getDataString());
    }
}
