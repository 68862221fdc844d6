/*
 * Receives a script result from the WebView, sets appReady from it, republishes the current state
 * and shows any pending update dialog.
 */
package app.update;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final AppUpdater updater;

    public ScriptResultCallback(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onReceiveValue(String result) {
        // The result arrives JSON-encoded, so only a bare boolean true matches.
        updater.appReady = "true".equals(result);
        updater.publishState(updater.updateState, updater.latestManifest, null);
        updater.showUpdateDialog();
    }
}
