/*
 * Parses update metadata from JSON and rejects anything malformed before an update is offered.
 * newerThan compares only the numeric version code.
 */
package app.obtedex.personal;

import java.util.Locale;

import org.json.JSONObject;

record UpdateInfo(long code, String version, String path, String sha256, long bytes, JSONObject notes) {
    static UpdateInfo parse(JSONObject json, String packageName, int sdk) {
        long versionCode = json.optLong("versionCode", 0);
        long bytes = json.optLong("bytes", 0);
        String path = json.optString("apkPath"), checksum = json.optString("sha256");
        // Rejects a different package, a non-positive code or size, a size over 150,000,000 bytes,
        // a device SDK below minSdk (26 if absent), a path that is not one .apk name under
        // /downloads/, or a checksum that is not 64 hex characters.
        if (!packageName.equals(json.optString("packageName")) || versionCode <= 0 || bytes <= 0 || bytes > 150_000_000 || sdk < json.optInt("minSdk", 26) || !path.matches("/downloads/[A-Za-z0-9._-]+\\.apk") || !checksum.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("Invalid update metadata");
        return new UpdateInfo(versionCode, json.optString("versionName"), path, checksum.toLowerCase(Locale.ROOT), bytes, json.optJSONObject("notes"));
    }

    boolean newerThan(long current) {
        return code > current;
    }
}
