package id.valvaria.pemilik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CloudHttp {
    /**
     * json throws this for every status other than 200 and 202, keeping the code so callers can
     * tell a transient failure from a final one.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) {
            super("Layanan belum dapat dihubungi (" + status + ").");
            this.status = status;
        }
        /**
         * True for 408, 429 and any status of 500 or more, so 503 counts as retryable while 404
         * and 401 do not.
         */
        boolean retryable() {
            return status == HttpsURLConnection.HTTP_CLIENT_TIMEOUT ||
                    status == 429 || status >= 500;
        }
    }

    static HttpsURLConnection open(String url) throws IOException {
        if (!url.startsWith("https://")) throw new IOException("Alamat layanan harus aman.");
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        // A 3xx reply is not followed, so json sees its status and throws Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    static Map<String, Object> json(String url, String bearer,
            Map<String, Object> body) throws Exception {
        HttpsURLConnection connection = open(url);
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            // Without a body the request keeps the default GET method.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] payload = new JSONObject(body)
                        .toString().getBytes(StandardCharsets.UTF_8);
                // This must be set before getOutputStream, and the length is the UTF-8 byte count,
                // not the character count.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK &&
                    code != HttpsURLConnection.HTTP_ACCEPTED) throw new Failure(code);
            byte[] response;
            try (InputStream input = connection.getInputStream()) {
                // A reply over 65536 bytes fails with IOException before any parsing.
                response = readBounded(input, 65536);
            }
            JSONObject json = new JSONObject(new String(response,
                    StandardCharsets.UTF_8));
            // Only top-level keys are copied, and nested objects and arrays stay as org.json
            // values.
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
            return map;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads in 4096-byte chunks and fails as soon as the total would pass limit, while a reply of
     * exactly limit bytes is accepted. For example, with limit 65536 and 63488 bytes already read,
     * a further 4096-byte chunk gives 67584 and throws.
     */
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) {
                throw new IOException("Jawaban layanan terlalu besar.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private CloudHttp() {
    }
}
