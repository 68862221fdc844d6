/*
 * Connects WebView events to the activity. Load progress drives the activity's progress bar.
 * File-input requests start the system chooser, keeping the WebView's callback in
 * activity.fileCallback until a result arrives under request code 4102.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cn.evrotra.app.MainActivity;

public final class WebViewChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public WebViewChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar hides at 100 and reappears for any lower value, so each new load shows it again.
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // Answers an earlier unanswered callback with null first, because the WebView offers no
        // new chooser while one is outstanding.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), 4102);
            // Returning true promises the callback will be answered. On failure the callback is
            // dropped and false is returned.
            return true;
        } catch (ActivityNotFoundException ignored) {
            activity.fileCallback = null;
            Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
