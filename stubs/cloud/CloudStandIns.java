/*
 * Stand-in for the app's two HTTPS services, which cannot be had here: the push/chat Worker
 * (PushWorker) and the update site (UpdateSite). One HTTPS server listens on 127.0.0.1:443 with
 * the build's self-signed certificate (system property "stand-in.keystore", password
 * "stand-in") and answers each request by its Host header: the host of appConfig's pushBaseUrl
 * goes to the Worker, the host of updateManifestUrl to the update site. The hosts file and the
 * trust store that the build makes let the app's own https addresses reach it unchanged.
 */
package cloud;

import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStandIns {
    private static HttpsServer server;
    private static final PushWorker WORKER = new PushWorker();
    private static final UpdateSite SITE = new UpdateSite();

    private CloudStandIns() {}

    /** Starts the server once; the update site publishes the APK named by "update.apk", if any. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stand-in.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", CloudStandIns::route);
        server.start();
        reset();
    }

    /** Forgets what was posted and publishes the default APK again: a fresh pair of services. */
    public static void reset() throws Exception {
        WORKER.reset();
        String apk = System.getProperty("update.apk", "");
        if (apk.isEmpty() || !new File(apk).isFile()) SITE.withdraw();
        else SITE.publish(2, "1.1", "Perbaikan tampilan nota dan laporan.", new File(apk));
    }

    public static PushWorker worker() { return WORKER; }
    public static UpdateSite site() { return SITE; }

    private static void route(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            Map<String, Object> config = FirebaseFirestore.getInstance().serverRead("appConfig/bos-sawit-android");
            if (config != null && host.equals(hostOf(config.get("pushBaseUrl")))) WORKER.handle(exchange);
            else if (config != null && host.equals(hostOf(config.get("updateManifestUrl")))) SITE.handle(exchange);
            else reply(exchange, 404, "text/plain", "Unknown host".getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            try {
                reply(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static String hostOf(Object url) {
        try {
            return url instanceof String ? URI.create((String) url).getHost() : null;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
