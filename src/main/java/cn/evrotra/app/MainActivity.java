/*
 * Hosts the reader site in a full-screen WebView built in code, with a progress bar three
 * density-independent pixels tall laid over its top edge. It wires in the navigation client,
 * chrome client and download listener, then creates an AppUpdater, registers its download-complete
 * receiver and queues a first update check. onDestroy undoes this in order: it marks the updater
 * destroyed, stops its executor and unregisters the receiver, then destroys the WebView.
 * onActivityResult handles two request codes: one resumes an install after the unknown-apps
 * permission screen, the other passes a file-chooser result to the waiting page callback.
 * isSiteUrl decides which URLs count as the app's own site.
 */
package cn.evrotra.app;

import app.update.AppUpdater;
import app.update.DownloadStartListener;
import app.update.InsetsListener;
import app.update.UpdateRunnable;
import app.update.UpdateWebViewClient;
import app.update.WebViewChromeClient;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public final class MainActivity extends Activity {
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Pending callback from the page's file chooser; it is cleared after one delivery.
     */
    public ValueCallback<Uri[]> fileCallback;
    public AppUpdater updater;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(245, 240, 231));
        getWindow().setNavigationBarColor(Color.rgb(245, 240, 231));
        // The light flags switch the system bar icons to dark so they stay visible on the pale
        // background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(245, 240, 231));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(245, 240, 231));
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(3 * getResources().getDisplayMetrics().density));
        root.addView(progressBar, progressParams);
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        // Asks for an insets pass now, so the listener just attached sees the current insets.
        root.requestApplyInsets();

        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString(settings.getUserAgentString()
                + " ExampleReader-Android/1.0.2");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView, while first-party cookies are kept.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new UpdateWebViewClient(this));
        webView.setWebChromeClient(new WebViewChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        // The updater is created after the WebView has its clients and before the receiver is
        // registered, because the receiver comes from the updater.
        updater = new AppUpdater(this, webView);
        // Listen for finished update downloads
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On API 33 and above the exported flag is passed explicitly; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updater.downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(updater.downloadReceiver, filter);
        }
        // onDestroy checks this flag and unregisters only a receiver that was actually registered.
        updater.receiverRegistered = true;
        updater.initialize();
        updater.executor.execute(new UpdateRunnable(updater, 0));

        // A fresh launch opens the home page, while a recreated activity restores the history
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) webView.loadUrl("https://reader.example/");
        else webView.restoreState(savedInstanceState);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4103: returning from the "install unknown apps" permission screen
        if (updater != null && requestCode == 4103) {
            Uri apkUri = updater.pendingApkUri;
            // Installs only if an APK is still pending and the permission is now granted;
            // otherwise the user is told to reopen the app later.
            if (apkUri != null && getPackageManager().canRequestPackageInstalls()) {
                updater.launchInstaller(updater.pendingApkUri);
            } else {
                Toast.makeText(this, "需要允许 ExampleReader安装更新，稍后可重新打开应用继续", Toast.LENGTH_LONG).show();
            }
            // Returns early so this result never reaches the file-chooser branch or the
            // superclass.
            return;
        }
        // 4102: result of the web page's file chooser
        if (requestCode == 4102 && fileCallback != null) {
            // parseResult turns a cancelled or empty result into null for the page, and clearing
            // the field stops a later result from reaching a stale callback.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        // Back first walks the WebView's history, and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override public void onDestroy() {
        if (updater != null) {
            // Setting destroyed first lets onPageFinished and running tasks see the shutdown
            // before the executor stops.
            updater.destroyed = true;
            // shutdownNow interrupts running tasks and drops the queued update checks.
            updater.executor.shutdownNow();
            if (updater.receiverRegistered) {
                try {
                    updater.activity.unregisterReceiver(updater.downloadReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                updater.receiverRegistered = false;
            }
        }
        if (webView != null) {
            webView.stopLoading();
            // Clients are detached before destroy, so late WebView callbacks do not reach this
            // finishing activity.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    public static boolean isSiteUrl(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && ("reader.example".equalsIgnoreCase(uri.getHost())
                || "www.reader.example".equalsIgnoreCase(uri.getHost()));
    }
}
