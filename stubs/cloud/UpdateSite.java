/*
 * Stand-in for the update site (updateManifestUrl): GET /latest.json describes the published
 * release, built from its version and APK file with the file's real size and SHA-256, and GET of
 * the apkPath it names sends the file's bytes as they are on disk now. With nothing published,
 * latest.json says enabled false.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class UpdateSite {
    private JSONObject latest = new JSONObject();
    private File apk;

    public synchronized void publish(long versionCode, String versionName, String notes, File file) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))
            hash.append(String.format("%02x", item & 0xff));
        latest = new JSONObject().put("enabled", true).put("versionCode", versionCode)
                .put("versionName", versionName).put("sizeBytes", file.length())
                .put("apkPath", "releases/bos-sawit/android/" + versionName + "/bos-sawit-" + versionCode + ".apk")
                .put("sha256", hash.toString()).put("releaseNotes", notes);
        apk = file;
    }

    public synchronized void withdraw() throws Exception {
        latest = new JSONObject().put("enabled", false);
        apk = null;
    }

    synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            CloudStandIns.reply(exchange, 405, "text/plain", new byte[0]);
        } else if (path.equals("/latest.json")) {
            CloudStandIns.reply(exchange, 200, "application/json", latest.toString().getBytes(StandardCharsets.UTF_8));
        } else if (apk != null && path.equals("/" + latest.optString("apkPath"))) {
            CloudStandIns.reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else {
            CloudStandIns.reply(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
