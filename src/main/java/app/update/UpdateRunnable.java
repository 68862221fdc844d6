/*
 * Maps an action number to one updater step, so the same class serves both background checks and
 * UI-thread result handling.
 */
package app.update;

import android.app.AlertDialog;
import android.widget.Toast;

public final class UpdateRunnable implements Runnable {
    public final int action;
    public final AppUpdater updater;

    public UpdateRunnable(AppUpdater updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override
    public void run() {
        // 0: silent check, 1: publish check result, 2: check failed,
        // 3: download failed, 4: checksum mismatch, other: check with failure report
        switch (action) {
            // Actions 0 and the default call checkForUpdate, which does network I/O and so must
            // not run on the main thread. Actions 1 to 4 touch dialogs and the WebView and are
            // posted with runOnUiThread.
            case 0 -> updater.checkForUpdate(false);
            case 1 -> {
                updater.publishState(updater.updateState, updater.latestManifest, null);
                updater.showUpdateDialog();
            }
            // No manifest is passed, so the page receives an empty latestVersion.
            case 2 -> updater.publishState("error", null, "更新检查失败，请稍后重试");
            case 3 -> {
                updater.publishState("error", updater.latestManifest, "新版下载失败，请检查网络后重试");
                Toast.makeText(updater.activity, "新版下载失败，请检查网络后重试", Toast.LENGTH_LONG).show();
            }
            case 4 -> {
                updater.publishState("checksum_failed", updater.latestManifest, null);
                new AlertDialog.Builder(updater.activity)
                        .setTitle("更新校验失败")
                        .setMessage("下载的文件未通过 SHA-256 安全校验，已经删除。")
                        .setPositiveButton("知道了", null)
                        .show();
            }
            default -> updater.checkForUpdate(true);
        }
    }
}
