/*
 * Reads the app's remote configuration and checks the service addresses it holds. config fetches
 * one fixed document from the server through SyncReadMetrics.get. On the shared IO pool it returns
 * the document's fields only when "enabled" is Boolean true. address takes a string from that map
 * and hands it to validate, which applies the push-origin rule only for the key "pushBaseUrl" and
 * the latest.json rule for any other key.
 */
package id.valvaria.pemilik;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import id.valvaria.sync.SyncReadMetrics;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CloudServices {
    static final class NotConfigured extends IOException {
        NotConfigured() {
            super("Layanan belum diatur. Minta pengelola menyelesaikan pengaturan aplikasi.");
        }
    }

    static final ExecutorService IO = Executors.newFixedThreadPool(3);

    static Task<Map<String, Object>> config() {
        return SyncReadMetrics.get(
                FirebaseFirestore.getInstance().collection("appConfig")
                        .document("bos-sawit-android"), Source.SERVER)
                .continueWith(IO, task -> {
                    // Rethrows the read's own exception so the returned Task fails with the
                    // original cause.
                    if (!task.isSuccessful()) throw task.getException();
                    Map<String, Object> value =
                            task.getResult().getData();
                    // A missing document gives null data, and a missing, false or string-valued
                    // "enabled" also counts as not configured.
                    if (value == null || !Boolean.TRUE.equals(value.get("enabled"))) {
                        throw new NotConfigured();
                    }
                    return value;
                });
    }

    static String address(Map<String, Object> config, String key) throws IOException {
        Object value = config.get(key);
        // A missing, non-string or empty value is reported as not configured, which differs from
        // the malformed-address error validate raises.
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new NotConfigured();
        }
        return validate((String) value, key.equals("pushBaseUrl"));
    }

    // Push addresses must be a bare workers.dev origin; other addresses must point at latest.json on pages.dev.
    static String validate(String value, boolean worker) throws IOException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            String path = uri.getRawPath();
            // Rejects values over 500 characters, any scheme other than lowercase "https", user
            // info, any explicit port (even 443), a query or a fragment.
            if (value.length() > 500
                    || !"https".equals(uri.getScheme())
                    || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) {
                throw new Exception();
            }
            if (worker) {
                // The host needs exactly two lowercase labels before the suffix, so
                // "a.b.workers.dev" passes and "b.workers.dev" fails.
                if (!host.matches("[a-z0-9-]+\\.[a-z0-9-]+\\.workers\\.dev") ||
                        !(path.isEmpty() || path.equals("/"))) {
                    throw new Exception();
                }
                return "https://" + host;
            }
            if (!host.matches("[a-z0-9-]+\\.pages\\.dev") || !"/latest.json".equals(path)) {
                throw new Exception();
            }
            return uri.toASCIIString();
        } catch (Exception e) {
            throw new IOException("Alamat layanan belum sesuai. Hubungi pengelola aplikasi.");
        }
    }

    private CloudServices() {
    }
}
