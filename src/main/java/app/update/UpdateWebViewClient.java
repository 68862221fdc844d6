package app.update;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.evrotra.app.MainActivity;

public final class UpdateWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public UpdateWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Update commands sent by the page through the app's own URL scheme
        if (uri != null && "examplereader".equalsIgnoreCase(uri.getScheme())
                && "update".equalsIgnoreCase(uri.getHost()) && activity.updater != null) {
            String action = uri.getPath() == null ? "" : uri.getPath().replace("/", "");
            if ("check".equals(action)) {
                AppUpdater updater = activity.updater;
                // The checking state is published before the task is queued, so the page reflects
                // it even while the check is still waiting on the executor.
                updater.publishState("checking", null, null);
                updater.executor.execute(new UpdateRunnable(updater, 5));
                return true;
            }
            if ("install".equals(action)) {
                AppUpdater updater = activity.updater;
                UpdateManifest update = updater.latestManifest;
                // With no manifest fetched yet, install falls back to running a fresh check
                // instead of a download.
                if (update == null) {
                    Toast.makeText(updater.activity, "请先检查更新", Toast.LENGTH_SHORT).show();
                    updater.publishState("checking", null, null);
                    updater.executor.execute(new UpdateRunnable(updater, 5));
                } else {
                    try {
                        // Every character other than letters, digits, dots and hyphens becomes a
                        // hyphen, so versionName "1.2 beta" gives
                        // ExampleReader-Android-Update-1.2-beta.apk.
                        String fileName = "ExampleReader-Android-Update-"
                                + update.versionName.replaceAll("[^0-9A-Za-z.-]", "-") + ".apk";
                        DownloadManager.Request downloadRequest =
                                new DownloadManager.Request(Uri.parse(update.apkUrl));
                        downloadRequest.setTitle("ExampleReader " + update.versionName);
                        downloadRequest.setDescription("正在下载经过校验的应用更新");
                        downloadRequest.setMimeType("application/vnd.android.package-archive");
                        downloadRequest.setAllowedOverMetered(true);
                        downloadRequest.setAllowedOverRoaming(false);
                        downloadRequest.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        downloadRequest.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                                fileName);
                        long downloadId = updater.dm.enqueue(downloadRequest);
                        // Remember what was requested so the finished download can be verified
                        updater.prefs.edit().putLong("download_id", downloadId)
                                .putString("sha256", update.sha256).putInt("version_code", update.versionCode)
                                .apply();
                        updater.publishState("downloading", update, null);
                        Toast.makeText(activity, "新版已开始下载", Toast.LENGTH_LONG).show();
                    } catch (RuntimeException e) {
                        updater.publishState("error", update, "更新下载启动失败，请稍后重试");
                        Toast.makeText(activity, "更新下载启动失败，请稍后重试", Toast.LENGTH_LONG).show();
                    }
                }
                // Returns true whether or not the download started, so the WebView never tries to
                // load the command URL itself.
                return true;
            }
        }
        // Returning false lets the WebView load reader site pages itself.
        if (MainActivity.isSiteUrl(uri)) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        if (activity.updater != null && MainActivity.isSiteUrl(Uri.parse(url))) {
            AppUpdater updater = activity.updater;
            // Skips the script once onDestroy has marked the updater destroyed.
            if (!updater.destroyed) {
                // The script yields true only when a body exists and its data-authenticated
                // attribute is exactly 'true'.
                updater.webView.evaluateJavascript(
                        "document.body && document.body.dataset.authenticated === 'true'",
                        new ScriptResultCallback(updater));
            }
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored, and only a failed main page is replaced by the offline
        // page.
        if (request.isForMainFrame()) view.loadUrl("file:///android_asset/offline.html");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling aborts the load instead of continuing past the certificate error.
        handler.cancel();
        Toast.makeText(activity, "安全证书验证失败", Toast.LENGTH_LONG).show();
    }
}
