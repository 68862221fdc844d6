/*
 * Every DOWNLOAD_COMPLETE broadcast is passed to the AppUpdater given at construction, whatever
 * download id it carries, so only the updater decides which download the broadcast concerns.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for DOWNLOAD_COMPLETE. Each broadcast makes the updater look at its
 * recorded download again.
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final AppUpdater updater;

    public DownloadCompleteReceiver(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updater.checkDownloadStatus();
    }
}
