/*
 * Stand-in for the push/chat Worker (pushBaseUrl). Each request is a JSON POST with the Firebase
 * ID token as a Bearer token; the token from the Auth stand-in ("stand-in:" + uid) must name an
 * account of the seed, or the answer is 401. A business is served only to its ownerUid while its
 * status is active and its subscription runs (403 otherwise); it reads businesses, deviceSlots
 * and cashClients from the in-memory Firestore as the real Worker reads Firestore. It keeps what
 * is posted: chat messages per business, device registrations, funding signals and telemetry
 * batches, and answers from them. More than the set number of requests a minute from one account
 * gets 429.
 */
package cloud;

import com.google.firebase.Seed;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushWorker {
    private static final int PAGE = 30;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> registrations = new LinkedHashMap<>();
    private final List<JSONObject> signals = new ArrayList<>();
    private final List<JSONObject> telemetry = new ArrayList<>();
    private final Map<String, List<Long>> recent = new HashMap<>();
    private int limit;

    synchronized void reset() {
        messages.clear();
        registrations.clear();
        signals.clear();
        telemetry.clear();
        recent.clear();
        limit = 120;
    }

    /** Requests allowed from one account in a minute before the Worker answers 429. */
    public synchronized void limit(int perMinute) { limit = perMinute; }

    public synchronized List<JSONObject> messages() { return new ArrayList<>(messages); }
    public synchronized Map<String, JSONObject> registrations() { return new LinkedHashMap<>(registrations); }
    public synchronized List<JSONObject> signals() { return new ArrayList<>(signals); }
    public synchronized List<JSONObject> telemetry() { return new ArrayList<>(telemetry); }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status) { this.status = status; }
    }

    synchronized void handle(HttpExchange exchange) throws Exception {
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refused(405);
            String uid = account(exchange.getRequestHeaders().getFirst("Authorization"));
            List<Long> times = recent.computeIfAbsent(uid, key -> new ArrayList<>());
            long now = System.currentTimeMillis();
            times.removeIf(time -> time < now - 60_000);
            if (times.size() >= limit) throw new Refused(429);
            times.add(now);
            JSONObject body;
            try {
                body = new JSONObject(read(exchange.getRequestBody()));
            } catch (org.json.JSONException error) {
                throw new Refused(400);
            }
            reply = answer(exchange.getRequestURI().getPath(), uid, body, now);
        } catch (Refused refused) {
            CloudStandIns.reply(exchange, refused.status, "application/json",
                    new JSONObject().put("error", refused.status).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        CloudStandIns.reply(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String path, String uid, JSONObject body, long now) throws Exception {
        switch (path) {
            case "/v1/chat/contacts": {
                String bid = business(uid, body.optString("businessId"));
                JSONArray contacts = new JSONArray();
                for (Map.Entry<String, String> contact : contacts(bid).entrySet())
                    contacts.put(new JSONObject().put("uid", contact.getKey()).put("label", contact.getValue()));
                Object name = db().serverRead("businesses/" + bid).get("name");
                return new JSONObject().put("businessName", name == null ? bid : name).put("contacts", contacts);
            }
            case "/v1/chat/list": {
                String bid = business(uid, body.optString("businessId"));
                String peer = body.optString("peerUid", "");
                long before = body.optLong("before", 0);
                JSONArray page = new JSONArray();
                boolean more = false;
                for (int i = messages.size() - 1; i >= 0; i--) {
                    JSONObject message = messages.get(i);
                    String other = uid.equals(message.optString("senderUid")) ? message.optString("recipientUid")
                            : uid.equals(message.optString("recipientUid")) ? message.optString("senderUid") : null;
                    if (other == null || !bid.equals(message.optString("businessId"))
                            || !peer.isEmpty() && !peer.equals(other)
                            || before > 0 && message.optLong("seq") >= before) continue;
                    if (page.length() == PAGE) { more = true; break; }
                    page.put(message);
                }
                return new JSONObject().put("messages", page).put("more", more);
            }
            case "/v1/chat/send": {
                String bid = business(uid, body.optString("businessId"));
                String recipient = body.optString("recipientUid");
                String text = body.optString("text").trim();
                String requestId = body.optString("requestId");
                Map<String, String> contacts = contacts(bid);
                if (!contacts.containsKey(recipient)) throw new Refused(403);
                if (text.isEmpty() || text.length() > 1000 || requestId.isEmpty()) throw new Refused(400);
                for (JSONObject message : messages)
                    if (uid.equals(message.optString("senderUid")) && requestId.equals(message.optString("requestId")))
                        return new JSONObject().put("message", message);
                Map<String, Object> profile = db().serverRead("ownerProfiles/" + uid);
                Object sender = profile == null ? null : profile.get("displayName");
                JSONObject message = new JSONObject().put("seq", messages.size() + 1).put("businessId", bid)
                        .put("senderUid", uid).put("senderLabel", sender == null ? "Pemilik" : sender)
                        .put("recipientUid", recipient).put("recipientLabel", contacts.get(recipient))
                        .put("text", text).put("requestId", requestId).put("createdAt", now);
                messages.add(message);
                return new JSONObject().put("message", message);
            }
            case "/v1/funding/signal": {
                String bid = business(uid, body.optString("businessId"));
                if (!contacts(bid).containsKey(body.optString("deviceUid"))) throw new Refused(403);
                signals.add(new JSONObject().put("businessId", bid).put("deviceUid", body.optString("deviceUid"))
                        .put("ownerUid", uid).put("at", now));
                return new JSONObject().put("sent", true);
            }
            case "/v1/telemetry/reads": {
                if (!(body.opt("rows") instanceof JSONArray)) throw new Refused(400);
                if (body.has("businessId")) business(uid, body.optString("businessId"));
                telemetry.add(new JSONObject(body.toString()).put("uid", uid));
                return new JSONObject().put("accepted", true);
            }
            case "/v1/devices/register": {
                String bid = business(uid, body.optString("businessId"));
                String installation = body.optString("installationId");
                if (installation.isEmpty() || body.optString("token").isEmpty()) throw new Refused(400);
                registrations.put(installation, new JSONObject().put("uid", uid).put("businessId", bid)
                        .put("token", body.optString("token")).put("enabled", body.optBoolean("enabled"))
                        .put("appVersion", body.optString("appVersion")).put("at", now));
                return new JSONObject().put("registered", true);
            }
            case "/v1/devices/unregister": {
                JSONObject registration = registrations.get(body.optString("installationId"));
                if (registration != null && !uid.equals(registration.optString("uid"))) throw new Refused(403);
                registrations.remove(body.optString("installationId"));
                return new JSONObject().put("unregistered", registration != null);
            }
            default:
                throw new Refused(404);
        }
    }

    /** The uid that the Auth stand-in's token names, if the seed has that account. */
    private static String account(String authorization) throws Refused {
        String prefix = "Bearer stand-in:";
        if (authorization == null || !authorization.startsWith(prefix)) throw new Refused(401);
        String uid = authorization.substring(prefix.length());
        JSONArray accounts = Seed.read().optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++)
            if (uid.equals(accounts.optJSONObject(i).optString("uid"))) return uid;
        throw new Refused(401);
    }

    /** The business id, when uid owns it and it is active with a running subscription. */
    private static String business(String uid, String bid) throws Refused {
        Map<String, Object> business = bid.isEmpty() || bid.contains("/") ? null : db().serverRead("businesses/" + bid);
        Object ends = business == null ? null : business.get("subscriptionEndsAt");
        if (business == null || !uid.equals(business.get("ownerUid")) || !"active".equals(business.get("status"))
                || !(ends instanceof Timestamp) || ((Timestamp) ends).compareTo(Timestamp.now()) <= 0)
            throw new Refused(403);
        return bid;
    }

    /** The business's active computers, by device uid, with the label the owner gave each slot. */
    private static Map<String, String> contacts(String bid) {
        Map<String, String> contacts = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> slot : db().serverList("businesses/" + bid + "/deviceSlots").entrySet()) {
            Object device = slot.getValue().get("deviceUid");
            Object label = slot.getValue().get("label");
            if (Boolean.TRUE.equals(slot.getValue().get("active")) && device instanceof String)
                contacts.put((String) device, "Komputer " + slot.getKey() + (label == null ? "" : " · " + label));
        }
        return contacts;
    }

    private static FirebaseFirestore db() { return FirebaseFirestore.getInstance(); }

    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
