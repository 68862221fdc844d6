/*
 * Handles downloads started in the WebView. Links that MainActivity.isSiteUrl rejects go to
 * another app through ACTION_VIEW. The rest are queued in the system DownloadManager into the
 * public Downloads folder, with a toast confirming the start or reporting failure.
 */
package app.update;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.evrotra.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long contentLength) {
        Uri uri = Uri.parse(url);
        if (!MainActivity.isSiteUrl(uri)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        try {
            // Guesses the name from Content-Disposition, URL and MIME type and uses it as both the
            // notification title and the saved file name.
            String fileName = URLUtil.guessFileName(url, disposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimeType);
            // The WebView's user agent and any cookies for the URL are copied onto the request, so
            // the server sees the same session as the page.
            request.addRequestHeader("User-Agent", userAgent);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.setTitle(fileName);
            request.setDescription("示例应用文件下载");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(activity, "已开始下载", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ignored) {
            Toast.makeText(activity, "下载启动失败，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }
}
