/*
 * Click handler shared by the update dialogs. Action 0 opens the system screen for allowing
 * installs from this package; any other action loads the account page's app-update section in the
 * WebView.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.evrotra.app.MainActivity;

public final class UpdateDialogClick implements DialogInterface.OnClickListener {
    public final int action;
    public final AppUpdater updater;

    public UpdateDialogClick(AppUpdater updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action != 0) {
            updater.webView.loadUrl("https://app.example/account/profile#app-update");
            return;
        }
        MainActivity activity = updater.activity;
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        // The settings result returns to the activity under request code 4103.
        activity.startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri),
                4103);
    }
}
