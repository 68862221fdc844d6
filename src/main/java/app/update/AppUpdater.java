/*
 * Drives the in-app update flow for a WebView-based activity. It fetches and validates a JSON
 * update manifest over HTTPS, compares its version code with this build's, reports each state
 * change to the page as a DOM event, and offers a dialog when a newer version exists. A download
 * recorded in SharedPreferences is picked up by checkDownloadStatus, which hands a finished file
 * to ChecksumVerifier on a single-thread executor. Helper Runnables (UpdateRunnable,
 * InstallPromptTask) carry results back to the UI thread. They share the public flags
 * downloadInProgress, destroyed and appReady with this class, and destroyed stops further state
 * publishing and dialogs.
 */
package app.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import cn.evrotra.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
    /**
     * fetchManifest checks this URL's scheme, host and path against MANIFEST_PATH before
     * connecting, so the two constants must be edited together.
     */
    private static final String MANIFEST_URL =
            "https://raw.githubusercontent.com/example-user/example-app/main/updates/latest.json";
    private static final String MANIFEST_PATH =
            "/example-user/example-app/main/updates/latest.json";

    public final MainActivity activity;
    public final WebView webView;
    public final DownloadManager dm;
    public final SharedPreferences prefs;
    public final DownloadCompleteReceiver downloadReceiver;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean checked;
    public boolean downloadInProgress;
    public boolean destroyed;
    public boolean receiverRegistered;
    /**
     * Version code for which the update dialog was last shown. The initial -1 never matches,
     * because fetchManifest rejects codes of zero or less.
     */
    public int notifiedVersion = -1;
    public boolean appReady;
    /**
     * Written by checkForUpdate off the UI thread and read by UI-thread tasks, hence volatile.
     * Null means no newer version is known.
     */
    public volatile UpdateManifest latestManifest;
    /**
     * Takes values such as idle, latest, available, error, installing and checksum_failed.
     * ScriptResultCallback republishes it when the page reports back.
     */
    public volatile String updateState = "idle";
    public Uri pendingApkUri;

    public AppUpdater(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = activity.getSharedPreferences("client_update_state", Context.MODE_PRIVATE);
        downloadReceiver = new DownloadCompleteReceiver(this);
    }

    /**
     * Returns a manifest only if every field passes validation. Network, HTTP, size, schema or
     * field problems surface as IOException or JSONException for checkForUpdate to catch. It
     * blocks on network I/O, so it cannot run on the Android main thread.
     */
    public static UpdateManifest fetchManifest() throws IOException, JSONException {
        Uri source = Uri.parse(MANIFEST_URL);
        if (source == null || !"https".equalsIgnoreCase(source.getScheme())
                || !"raw.githubusercontent.com".equalsIgnoreCase(source.getHost())
                || !MANIFEST_PATH.equals(source.getPath())) {
            throw new IOException("Untrusted update manifest URL");
        }

        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(MANIFEST_URL).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // With redirects off, a 3xx reply yields a code other than HTTP_OK and is rejected below
        // rather than followed elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ExampleApp-Android/1.0.2");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update manifest request failed");
            }
            // A declared length above 131072 bytes is refused early. An unknown length reports -1
            // and passes, leaving the limit to readStream.
            if (connection.getContentLength() > 131_072) throw new IOException("Update manifest is too large");

            String body = readStream(connection.getInputStream());
            JSONObject root = new JSONObject(body);
            if (root.optInt("schema", -1) != 1) throw new JSONException("Unsupported update manifest schema");
            JSONObject android = root.getJSONObject("android");
            int versionCode = android.getInt("version_code");
            String versionName = android.getString("version");
            String apkUrl = android.getString("url");
            // Lower-cased so an upper-case hex digest still passes the 64-character lower-case
            // pattern below.
            String sha256 = android.getString("sha256").toLowerCase(Locale.ROOT);
            String notes = android.optString("notes", "包含稳定性与体验改进。");
            // Version names must be 1 to 40 letters, digits, dots or hyphens: 1.0.3-beta passes,
            // "1.0 3" fails.
            if (versionCode <= 0 || !versionName.matches("[0-9A-Za-z.-]{1,40}")) {
                throw new JSONException("Invalid Android update version");
            }
            Uri apk = Uri.parse(apkUrl);
            // The APK link must be HTTPS on the same host and the release-download path of the
            // same repository.
            if (apk == null || !"https".equalsIgnoreCase(apk.getScheme())
                    || !"github.com".equalsIgnoreCase(apk.getHost())
                    || apk.getPath() == null
                    || !apk.getPath().startsWith("/example-user/example-app/releases/download/")) {
                throw new JSONException("Untrusted Android update URL");
            }
            if (!sha256.matches("[a-f0-9]{64}")) throw new JSONException("Invalid Android update checksum");
            return new UpdateManifest(versionCode, versionName, apkUrl, sha256, notes);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream into a UTF-8 string and closes it, throwing once the running total
     * passes 131072 bytes. With 8192-byte reads, sixteen full reads reach exactly the limit and
     * are kept, while one more byte fails.
     */
    public static String readStream(InputStream in) throws IOException {
        try (InputStream input = in;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            int total = 0;
            while ((length = input.read(buffer)) != -1) {
                total += length;
                if (total > 131_072) throw new IOException("Response is too large");
                output.write(buffer, 0, length);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Records the outcome and posts UpdateRunnable action 1. For example, a manifest with code 8
     * becomes latestManifest with state available, while code 7 leaves it null with state latest.
     * Failures reach the page (action 2) only when showFailure is true, so silent checks stay
     * quiet.
     */
    public void checkForUpdate(boolean showFailure) {
        try {
            UpdateManifest manifest = fetchManifest();
            if (destroyed) return;
            // 7 is the version code of this build
            latestManifest = manifest.versionCode > 7 ? manifest : null;
            updateState = latestManifest == null ? "latest" : "available";
            activity.runOnUiThread(new UpdateRunnable(this, 1));
        } catch (IOException | JSONException | RuntimeException ignored) {
            if (showFailure && !destroyed) {
                updateState = "error";
                activity.runOnUiThread(new UpdateRunnable(this, 2));
            }
        }
    }

    /** Picks up a download that an earlier run recorded. */
    public void initialize() {
        checkDownloadStatus();
    }

    public void clearDownloadState() {
        // Clears every key in the update preferences, including download_id, so a later
        // checkDownloadStatus returns at once.
        prefs.edit().clear().apply();
        pendingApkUri = null;
    }

    /**
     * Sends the state as a spark:app-update-state event. JSONObject.quote turns each value into an
     * escaped JavaScript string literal, and a null manifest or message becomes an empty string.
     * evaluateJavascript must be called on the UI thread.
     */
    public void publishState(String state, UpdateManifest manifest, String message) {
        if (destroyed) return;
        updateState = state;
        String latest = manifest == null ? "" : manifest.versionName;
        String script = "window.dispatchEvent(new CustomEvent('spark:app-update-state',{"
                + "detail:{status:" + JSONObject.quote(state)
                + ",currentVersion:" + JSONObject.quote("1.0.2")
                + ",latestVersion:" + JSONObject.quote(latest)
                + ",message:" + JSONObject.quote(message == null ? "" : message) + "}}));";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Synchronized on the updater, the same lock ChecksumVerifier takes to clear
     * downloadInProgress, so a finished download is handed to one verifier at a time.
     */
    public synchronized void checkDownloadStatus() {
        if (downloadInProgress || destroyed) return;
        long id = prefs.getLong("download_id", -1L);
        if (id < 0L) return;
        // a stored download that is not newer than this build is stale
        if (prefs.getInt("version_code", -1) <= 7) {
            dm.remove(id);
            clearDownloadState();
            return;
        }
        // The cursor is closed by try-with-resources. Pending, running or paused downloads match
        // neither branch and keep their stored state for a later call.
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                clearDownloadState();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // Set before queueing, so repeated calls return early until the verifier resets
                // it.
                downloadInProgress = true;
                executor.execute(new ChecksumVerifier(this, id));
            } else if (status == DownloadManager.STATUS_FAILED) {
                clearDownloadState();
                activity.runOnUiThread(new UpdateRunnable(this, 3));
            }
        } catch (RuntimeException ignored) {
            // A missing status column or another runtime error from the query discards the stored
            // record.
            clearDownloadState();
        }
    }

    public void launchInstaller(Uri apkUri) {
        try {
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(apkUri);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (RuntimeException ignored) {
            Toast.makeText(activity, "无法打开系统安装界面", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the dialog at most once per version code and only after appReady is set. The positive
     * button loads the in-app update page through UpdateDialogClick action 1.
     */
    public void showUpdateDialog() {
        UpdateManifest manifest = latestManifest;
        if (manifest == null || !appReady || destroyed
                || notifiedVersion == manifest.versionCode || activity.isFinishing()) return;
        notifiedVersion = manifest.versionCode;
        new AlertDialog.Builder(activity)
                .setTitle("发现 示例应用新版本 " + manifest.versionName)
                .setMessage(manifest.notes + "\n\n请前往“我的”页面查看更新说明并确认安装。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("前往我的更新", new UpdateDialogClick(this, 1))
                .show();
    }

}
