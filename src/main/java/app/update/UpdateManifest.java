/*
 * Immutable holder for one validated manifest entry, as built by fetchManifest.
 */
package app.update;

public final class UpdateManifest {
    public final int versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final String notes;

    public UpdateManifest(int versionCode, String versionName, String apkUrl, String sha256, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        // Notes longer than 500 characters are cut to 500. fetchManifest's optString with a
        // default never passes null here.
        this.notes = notes.length() > 500 ? notes.substring(0, 500) : notes;
    }
}
