/*
 * Runs on the UI thread after a verified download. It publishes the installing state and stores
 * the APK URI on the updater, which clearDownloadState resets. It launches the installer directly
 * when installs may be requested; otherwise its dialog opens the unknown-sources setting via
 * UpdateDialogClick action 0.
 */
package app.update;

import android.app.AlertDialog;
import android.net.Uri;

public final class InstallPromptTask implements Runnable {
    public final AppUpdater updater;
    public final Uri apkUri;

    public InstallPromptTask(AppUpdater updater, Uri apkUri) {
        this.updater = updater;
        this.apkUri = apkUri;
    }

    @Override
    public void run() {
        updater.publishState("installing", updater.latestManifest, null);
        if (updater.destroyed || updater.activity.isFinishing()) return;
        updater.pendingApkUri = apkUri;
        if (updater.activity.getPackageManager().canRequestPackageInstalls()) {
            updater.launchInstaller(apkUri);
        } else {
            new AlertDialog.Builder(updater.activity)
                    .setTitle("允许安装 示例应用更新")
                    .setMessage("Android 要求你只为 示例应用开启一次“安装未知应用”权限。安装完成后可以立即关闭。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("前往设置", new UpdateDialogClick(updater, 0))
                    .show();
        }
    }
}
