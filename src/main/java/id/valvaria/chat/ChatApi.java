/*
 * Sends authenticated JSON POST requests to a Worker whose base address is read from a Firestore
 * config document and cached. post hands a request to a three-thread pool, and call does the work:
 * it checks the signed-in account, picks a base address through endpoint, gets a Firebase ID
 * token, sends the body and parses the reply as JSON. endpoint shares static state across threads:
 * the cached address and its time, plus the last lookup failure and when it may be retried.
 */
package id.valvaria.chat;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import id.valvaria.sync.SyncReadMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatApi {
    /**
     * Caps concurrent requests from post at three; further tasks wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);
    private static volatile String worker;
    private static volatile long checkedAt;
    /**
     * Read and written only inside the synchronized endpoint, so these need no volatile.
     */
    private static long retryAfter;
    private static Exception lastFailure;

    /**
     * Returns an empty string when nobody is signed in, so comparisons with a real uid fail
     * instead of throwing.
     */
    public static String uid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? "" : user.getUid();
    }

    /**
     * A cached address is reused for 300,000 ms (five minutes). After a failed lookup, the same
     * exception is rethrown without contacting Firestore for 30,000 ms.
     */
    private static synchronized String endpoint() throws Exception {
        if (worker != null && SystemClock.elapsedRealtime() - checkedAt < 300_000) {
            SyncReadMetrics.cache("appConfig", true);
            return worker;
        }
        if (lastFailure != null && SystemClock.elapsedRealtime() < retryAfter) throw lastFailure;
        try {
            // Reads from the server only, not the local cache, and waits at most 12 seconds.
            DocumentSnapshot control = Tasks.await(SyncReadMetrics.get(
                    FirebaseFirestore.getInstance().collection("appConfig")
                            .document("bos-sawit-android"), Source.SERVER),
                    12, TimeUnit.SECONDS);
            if (!Boolean.TRUE.equals(control.getBoolean("enabled"))) {
                throw new IOException("Layanan pesan belum diaktifkan oleh penyedia.");
            }
            String value = control.getString("pushBaseUrl");
            if (value == null || !value.matches("https://[a-z0-9-]+\\.[a-z0-9-]+\\.workers\\.dev/?")) {
                throw new IOException("Alamat Worker belum diatur oleh penyedia.");
            }
            worker = value.replaceAll("/$", "");
            checkedAt = SystemClock.elapsedRealtime();
            lastFailure = null;
            return worker;
        } catch (Exception failure) {
            lastFailure = failure;
            retryAfter = SystemClock.elapsedRealtime() + 30_000;
            throw failure;
        }
    }
    public static Task<JSONObject> post(String path, String expectedUid, JSONObject data) {
        return Tasks.call(IO, () -> call(path, expectedUid, data));
    }

    /**
     * expectedUid must equal the signed-in uid, or the request is refused.
     */
    public static JSONObject call(String path, String expectedUid, JSONObject data) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || !user.getUid().equals(expectedUid)) throw new IOException("Silakan masuk kembali.");
        // Every path, telemetry included, goes to the configured Worker.
        String url = endpoint() + path;
        String token = Tasks.await(user.getIdToken(false), 12, TimeUnit.SECONDS).getToken();
        // Rechecks the account after the token wait, because the user may have switched accounts
        // while it was pending.
        if (!uid().equals(expectedUid)) throw new IOException("Akun aktif telah berubah.");
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx status falls into the error branch below.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int code = connection.getResponseCode();
            // Only 200 and 202 count as success; for example, a 500 becomes an HttpFailure whose
            // message ends with "(500)".
            if (code != 200 && code != 202) {
                String reason = code == 403 ? "Akun, komputer tujuan, atau langganan sudah tidak aktif." :
                        code == 409 ? "Periksa versi aplikasi penerima dan isi permintaan yang dikirim." :
                                code == 429 ? "Terlalu banyak permintaan. Tunggu sebentar." :
                                        "Layanan pesan belum tersedia (" + code + ").";
                throw new HttpFailure(code, reason);
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Stops reading once the reply would exceed 512,000 bytes, before that chunk
                    // is buffered.
                    if (out.size() + read > 512_000) throw new IOException("Jawaban server terlalu besar.");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Takes alternating keys and values; for example, data("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. An odd count throws ArrayIndexOutOfBoundsException and a non-String key
     * throws ClassCastException.
     */
    static JSONObject data(Object... pairs) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return out;
    }
    private ChatApi() {}
    /**
     * Carries the HTTP status so callers can react to specific codes such as 403 or 429.
     */
    public static final class HttpFailure extends IOException {
        public final int status;
        HttpFailure(int status, String message) { super(message); this.status = status; }
    }
}
