/*
 * Holds one validated update description. parse builds it from a map and throws
 * IllegalArgumentException for bad fields. from must then be given a base URL before url can
 * return the download address.
 */
package id.valvaria.pemilik;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

final class UpdateManifest {
    /**
     * This is 25 MiB, that is 26,214,400 bytes, the largest size accepted.
     */
    static final long MAX_BYTES = 25L * 1024L * 1024L;

    final long code;
    final long size;
    final String version;
    final String path;
    final String sha256;
    final String notes;
    private String downloadUrl;

    UpdateManifest(long code, long size, String version, String path,
                   String sha256, String notes) {
        this.code = code;
        this.size = size;
        this.version = version;
        this.path = path;
        this.sha256 = sha256;
        this.notes = notes;
    }

    @Nullable
    static UpdateManifest parse(@Nullable Map<String, Object> data) {
        // Only a Boolean true for enabled counts; a missing, false or non-Boolean value returns
        // null.
        if (data == null || !Boolean.TRUE.equals(data.get("enabled"))) return null;
        Object codeValue = data.get("versionCode");
        Object sizeValue = data.get("sizeBytes");
        // A Double or a string is rejected here even if it holds a whole number.
        if (!(codeValue instanceof Long || codeValue instanceof Integer)
                || !(sizeValue instanceof Long || sizeValue instanceof Integer)) {
            throw new IllegalArgumentException("Nomor versi atau ukuran pembaruan tidak valid.");
        }
        long code = ((Number) codeValue).longValue();
        long size = ((Number) sizeValue).longValue();
        String version = text(data, "versionName");
        String path = text(data, "apkPath");
        String hash = text(data, "sha256");
        Object notesValue = data.get("releaseNotes");
        String notes = notesValue instanceof String ? (String) notesValue : "";
        // Missing string fields become empty through text, so they fail here. The segments cannot
        // contain a slash, and the extra .. check rejects names such as a..b that the pattern
        // allows.
        if (code < 1 || code > Integer.MAX_VALUE || size <= 0 || size > MAX_BYTES
                || version.isEmpty() || version.length() > 40 || notes.length() > 4000
                || !path.matches("releases/bos-sawit/android/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+\\.apk")
                || path.contains("..") || !hash.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Informasi pembaruan tidak valid. Hubungi pengelola aplikasi.");
        }
        // The hash is kept lowercase, so exact comparisons against it need the lowercase form.
        return new UpdateManifest(code, size, version, path, hash.toLowerCase(Locale.ROOT), notes);
    }

    @NonNull
    UpdateManifest from(@NonNull String baseUrl) throws IOException {
        String base = CloudServices.validate(baseUrl, false);
        try {
            // URI.resolve treats path as relative. A base whose path ends in a slash keeps all of
            // it; otherwise its last segment is replaced. The object is changed and then returned.
            downloadUrl = new URI(base).resolve(path).toASCIIString();
            return this;
        } catch (Exception error) {
            throw new IOException("Alamat pembaruan tidak sesuai.");
        }
    }

    @NonNull
    String url() throws IOException {
        if (downloadUrl == null) throw new IOException("Sumber pembaruan belum diperiksa.");
        return downloadUrl;
    }

    private static String text(Map<String, Object> data, String key) {
        return data.get(key) instanceof String ? (String) data.get(key) : "";
    }
}
