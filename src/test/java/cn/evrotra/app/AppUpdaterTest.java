/*
 * Runs the app's updater end to end under Robolectric. A local HTTPS host, started once per class,
 * serves an update manifest written into a temporary folder. DownloadsProvider serves the bytes a
 * finished download should contain, and ShadowDownloadManager records the enqueued requests. Each
 * test publishes a manifest, launches MainActivity and sends update commands through the WebView
 * client. It then reads the outcome from the last page event, toasts, dialogs, started intents and
 * the updater's preferences. settle must follow every step that queues work, because results are
 * read only after the executor has drained and the main looper has been idled.
 */
package cn.evrotra.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.webkit.ValueCallback;

import app.update.AppUpdater;
import app.update.UpdateManifest;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ManifestHost;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * The URL every valid manifest carries. manifestRulesRejectTheWholeManifest derives each
     * rejected URL from it by changing the scheme, the host or the path.
     */
    private static final String APK_URL =
            "https://github.com/example-user/example-app/releases/download/v1.0.3/app.apk";
    /**
     * publish puts the SHA-256 of these bytes into the manifest, and DownloadsProvider serves them
     * by default, so an untouched download verifies.
     */
    private static final byte[] APK = "a signed release build".getBytes(StandardCharsets.UTF_8);

    /**
     * The folder the host serves; manifestFile places the manifest at the request path inside it.
     */
    private static Path releases;
    private static HttpsServer host;

    /** Plays the system's downloads provider: serves the bytes of every finished download. */
    public static final class DownloadsProvider extends ContentProvider {
        /**
         * Static so that a test can swap in other bytes before a download finishes.
         * servedDownloads resets it before every test, because a changed value would otherwise
         * carry into later tests.
         */
        static byte[] bytes = APK;

        @Override public boolean onCreate() { return true; }
        /**
         * Every operation except openFile is inert and answers with null or 0.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Each call writes the current bytes to a new temporary file and opens it read-only, so a
         * reader of the finished download sees exactly the bytes set at that moment. A write
         * failure becomes FileNotFoundException, the only checked exception openFile may throw.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File file = File.createTempFile("download", ".apk");
                Files.write(file.toPath(), bytes);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }
    }

    @BeforeClass
    public static void startReleaseHost() throws Exception {
        releases = Files.createTempDirectory("releases");
        // One host serves the whole class. Tests only rewrite or delete the manifest file, so each
        // fetch sees whatever the latest test left there.
        host = ManifestHost.start(releases, 443);
    }

    @AfterClass
    public static void stopReleaseHost() {
        host.stop(0);
    }

    @Before
    public void servedDownloads() {
        DownloadsProvider.bytes = APK;
        // Registered under the authority downloads. This matches the data of the install intent
        // that aVerifiedDownloadGoesToTheInstaller checks, so reads of a finished download reach
        // this provider.
        Robolectric.buildContentProvider(DownloadsProvider.class).create("downloads");
    }

    private static Path manifestFile() {
        // The host strips the leading slash from the request path and resolves the rest inside
        // releases, so this file answers requests for that path.
        return releases.resolve("example-user/example-app/main/updates/latest.json");
    }

    private static void publishRaw(String json) throws IOException {
        Files.createDirectories(manifestFile().getParent());
        Files.writeString(manifestFile(), json);
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so each argument lands verbatim;
     * the rule tests rely on this to plant malformed fields. For example, manifest(1, 8, "1.0.3",
     * url, sha) gives schema 1 and an android object with version_code 8.
     */
    private static String manifest(int schema, int versionCode, String version, String url, String sha256) {
        return "{\"schema\":" + schema + ",\"android\":{\"version_code\":" + versionCode + ",\"version\":\""
                + version + "\",\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}}";
    }

    private static void publish(int versionCode) throws Exception {
        // The version name follows the code: 8 gives 1.0.3, matching the latestVersion the first
        // test expects, and 7 gives 1.0.2.
        publishRaw(manifest(1, versionCode, "1.0." + (versionCode - 5), APK_URL, sha256(APK)));
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex, 64 characters for SHA-256. The rule test expects an
        // uppercase digest to come back in this form.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Runs what the updater has queued on its executor and what it posted to the UI thread. */
    private static void settle(MainActivity activity) throws Exception {
        // Idles first so that main-thread work which queues executor tasks runs. It then waits up
        // to 20 s for an empty task submitted behind those tasks; a timeout fails the test. A last
        // idle runs what the tasks posted back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.updater.executor.submit(() -> { }).get(20, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() throws Exception {
        // A launch starts an update check of its own (the first test expects available right after
        // launch), so launch settles before returning.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle(activity);
        return activity;
    }

    private static void command(MainActivity activity, String action) {
        // Sends a command the way the page would, as a main-frame navigation to the update scheme.
        // The assertion requires the client to claim the URL rather than let the WebView load it.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(
                activity.webView, MainActivityTest.request("examplereader://update/" + action, true)));
    }

    /** The status of the last spark:app-update-state event, or null when none was sent. */
    private static String state(MainActivity activity) {
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        if (script == null) return null;
        // Only the last evaluated script counts, so any later script hides an earlier state event.
        // The status may contain lowercase letters and underscores, for example checksum_failed.
        // When no status matches, the whole script is returned, so a failing assertion shows what
        // was actually sent.
        Matcher status = Pattern.compile("'spark:app-update-state'.*status:\"([a-z_]+)\"").matcher(script);
        return status.find() ? status.group(1) : script;
    }

    /** The system's part: the download ends with the given status and DOWNLOAD_COMPLETE is sent. */
    private static void finishDownload(MainActivity activity, int status) throws Exception {
        // Uses the id the updater recorded, -1 when none, both to mark the shadow request and as
        // the broadcast's extra, as the system would.
        long id = activity.updater.prefs.getLong("download_id", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(activity.updater.dm).getRequest(id));
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle(activity);
    }

    /**
     * Publishes version 8, which the launch check offers, then asks to install, leaving a recorded
     * download for finishDownload.
     */
    private static MainActivity downloadedUpdate() throws Exception {
        publish(8);
        MainActivity activity = launch();
        command(activity, "install");
        return activity;
    }

    @Test
    public void checkSendsItsStatesAndOffersTheNewVersionOnceToASignedInPage() throws Exception {
        publish(8);
        MainActivity activity = launch();
        assertEquals("available", state(activity));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("latestVersion:\"1.0.3\""));

        // The test relies on code 7 not being newer than the build under test and on code 8 being
        // newer.
        publish(7);
        command(activity, "check");
        // checking is sent as soon as the command arrives, before settle lets the fetch run.
        assertEquals("checking", state(activity));
        settle(activity);
        assertEquals("latest", state(activity));

        publish(8);
        // A trailing slash after the command is accepted as well.
        command(activity, "check/");
        settle(activity);
        assertEquals("available", state(activity));

        // A finished page load evaluates a probe script, and its callback decides on the offer:
        // false shows nothing, true shows a dialog titled with the new version.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://reader.example/me");
        ValueCallback<String> probe = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        probe.onReceiveValue("false");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        probe.onReceiveValue("true");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().contains("1.0.3"));
        // The positive button loads the account profile page at its app-update anchor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/account/profile#app-update",
                shadowOf(activity.webView).getLastLoadedUrl());
        // A second true adds no dialog, because the offer is made only once.
        probe.onReceiveValue("true");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void installEnqueuesTheCheckedApkAndRecordsItOrChecksFirst() throws Exception {
        // With no manifest, install cannot proceed. It shows a toast, starts a check itself that
        // ends in error, and enqueues nothing.
        Files.deleteIfExists(manifestFile());
        MainActivity activity = launch();
        command(activity, "install");
        assertEquals("请先检查更新", ShadowToast.getTextOfLatestToast());
        assertEquals("checking", state(activity));
        settle(activity);
        assertEquals("error", state(activity));
        assertEquals(0, shadowOf(activity.updater.dm).getRequestCount());

        publish(8);
        command(activity, "check");
        settle(activity);
        // After a successful check, install enqueues the manifest's URL and records the download
        // id, the expected digest and the version code. A completion is later verified against
        // these values.
        command(activity, "install");
        assertEquals("downloading", state(activity));
        long id = activity.updater.prefs.getLong("download_id", -1);
        DownloadManager.Request request = shadowOf(activity.updater.dm).getRequest(id);
        assertEquals(Uri.parse(APK_URL), shadowOf(request).getUri());
        assertEquals(sha256(APK), activity.updater.prefs.getString("sha256", null));
        assertEquals(8, activity.updater.prefs.getInt("version_code", -1));
    }

    @Test
    public void aVerifiedDownloadGoesToTheInstaller() throws Exception {
        // Granting the install permission lets the installer start directly; the next test leaves
        // it refused.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = downloadedUpdate();
        finishDownload(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("installing", state(activity));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer receives the download's content URI with read permission granted, so it
        // can read the file through the provider.
        assertTrue(install.getData().toString().startsWith("content://downloads/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenComesFirst() throws Exception {
        // Without the permission the state is still installing, but a dialog leads to the
        // unknown-sources settings screen for this package.
        MainActivity activity = downloadedUpdate();
        finishDownload(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("installing", state(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.evrotra.app", settings.getDataString());
        // Cleared so the later null check sees only what the settings result starts.
        shadowOf(activity).clearNextStartedActivities();

        // A cancel ends with a toast and no installer. A RESULT_OK after the permission has been
        // granted starts the installer.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("需要允许 ExampleReader安装更新，稍后可重新打开应用继续", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void badOrFailedOrStaleDownloadsAreDropped() throws Exception {
        MainActivity activity = downloadedUpdate();
        // Bytes that differ from APK make the digest disagree with the recorded one.
        DownloadsProvider.bytes = "tampered".getBytes(StandardCharsets.UTF_8);
        long id = activity.updater.prefs.getLong("download_id", -1);
        finishDownload(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("checksum_failed", state(activity));
        // A failed verification removes the download, forgets its id, shows a dialog and starts no
        // installer.
        assertNull(shadowOf(activity.updater.dm).getRequest(id));
        assertEquals(-1, activity.updater.prefs.getLong("download_id", -1));
        assertEquals("更新校验失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        command(activity, "install");
        // A download the system reports as failed ends in error with a toast, and its id is
        // forgotten.
        finishDownload(activity, DownloadManager.STATUS_FAILED);
        assertEquals("error", state(activity));
        assertEquals("新版下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, activity.updater.prefs.getLong("download_id", -1));

        command(activity, "install");
        long stale = activity.updater.prefs.getLong("download_id", -1);
        // Lowering the recorded version_code to 7 makes the recorded download stale, and the next
        // launch must remove it and forget its id. commit writes synchronously, before the
        // relaunch reads the preferences.
        activity.updater.prefs.edit().putInt("version_code", 7).commit();
        MainActivity restarted = launch();
        assertEquals(-1, restarted.updater.prefs.getLong("download_id", -1));
        assertNull(shadowOf(restarted.updater.dm).getRequest(stale));
    }

    @Test
    public void manifestRulesRejectTheWholeManifest() throws Exception {
        String sha = sha256(APK);
        // Each entry breaks one rule and must fail with JSONException. In order: schema 2,
        // version_code 0, a version containing a space, plain http, another host, a path outside
        // release downloads, a digest one character short, and a non-hex digit.
        String[] broken = {
            manifest(2, 8, "1.0.3", APK_URL, sha),
            manifest(1, 0, "1.0.3", APK_URL, sha),
            manifest(1, 8, "1.0 beta", APK_URL, sha),
            manifest(1, 8, "1.0.3", APK_URL.replace("https:", "http:"), sha),
            manifest(1, 8, "1.0.3", APK_URL.replace("github.com", "mirror.example"), sha),
            manifest(1, 8, "1.0.3", APK_URL.replace("/releases/download/", "/raw/main/"), sha),
            manifest(1, 8, "1.0.3", APK_URL, sha.substring(1)),
            manifest(1, 8, "1.0.3", APK_URL, sha.replace(sha.charAt(0), 'g')),
        };
        for (String json : broken) {
            publishRaw(json);
            // The JSON is passed as the assertion message, so a failure names the entry that
            // passed.
            assertThrows(json, JSONException.class, AppUpdater::fetchManifest);
        }
        // The manifest plus 131,072 spaces exceeds the 128 KiB read limit. The result is therefore
        // an IOException, raised before any JSON rule applies.
        publishRaw(manifest(1, 8, "1.0.3", APK_URL, sha) + " ".repeat(131_072));
        assertThrows(IOException.class, AppUpdater::fetchManifest);

        // An uppercase digest is accepted and returned in lowercase.
        publishRaw(manifest(1, 8, "1.0.3", APK_URL, sha.toUpperCase()));
        UpdateManifest accepted = AppUpdater.fetchManifest();
        assertEquals(sha, accepted.sha256);
        assertEquals(APK_URL, accepted.apkUrl);

        // A missing manifest is a 404 and an IOException. At launch this sends no event, while an
        // explicit check reports error.
        Files.delete(manifestFile());
        assertThrows(IOException.class, AppUpdater::fetchManifest);
        MainActivity activity = launch();
        assertNull(state(activity));
        command(activity, "check");
        settle(activity);
        assertEquals("error", state(activity));
    }

    @Test
    public void readStreamTakesExactly128KiB() throws Exception {
        // Exactly 131,072 bytes are accepted and one more throws, so the limit is inclusive.
        assertEquals(131_072, AppUpdater.readStream(new ByteArrayInputStream(new byte[131_072])).length());
        assertThrows(IOException.class, () -> AppUpdater.readStream(new ByteArrayInputStream(new byte[131_073])));
    }
}
