/*
 * Verifies a finished update download on the updater's executor thread. It hashes the file with
 * SHA-256 and compares the lower-case hex with the value stored under sha256 in the update
 * preferences. On a match it posts InstallPromptTask with the file's URI. Otherwise it deletes the
 * download, clears the stored state and posts UpdateRunnable action 4.
 */
package app.update;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class ChecksumVerifier implements Runnable {
    public final AppUpdater updater;
    public final long downloadId;

    public ChecksumVerifier(AppUpdater updater, long downloadId) {
        this.updater = updater;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        String expected = updater.prefs.getString("sha256", "");
        boolean valid = false;
        try (
                ParcelFileDescriptor descriptor = updater.dm.openDownloadedFile(downloadId);
                InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)
        ) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            byte[] digestBytes = digest.digest();
            StringBuilder actual = new StringBuilder(digestBytes.length * 2);
            for (byte digestByte : digestBytes) {
                // %02x on a byte prints its unsigned value as two digits, so -1 becomes ff and 10
                // becomes 0a, giving 64 characters for 32 bytes.
                actual.append(String.format(Locale.ROOT, "%02x", digestByte));
            }
            // Arrays of different length compare unequal, so any stored value other than a
            // 64-character lower-case digest fails.
            valid = MessageDigest.isEqual(
                    actual.toString().getBytes(StandardCharsets.US_ASCII),
                    expected.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | NoSuchAlgorithmException | RuntimeException ignored) {
            valid = false;
        }
        Uri apkUri = valid ? updater.dm.getUriForDownloadedFile(downloadId) : null;
        // Cleared under the updater's lock, matching the synchronized checkDownloadStatus, before
        // either outcome is posted.
        synchronized (updater) { updater.downloadInProgress = false; }
        if (valid && apkUri != null) {
            updater.activity.runOnUiThread(new InstallPromptTask(updater, apkUri));
        } else {
            updater.dm.remove(downloadId);
            updater.clearDownloadState();
            updater.activity.runOnUiThread(new UpdateRunnable(updater, 4));
        }
    }
}
