/*
 * Counts Firestore reads in three places: a process-wide in-memory map of totals, per-path buckets
 * written as a per-session JSON file in the app's files directory, and the outbox that bind
 * creates for the signed-in user and business, which the io thread flushes. The read wrappers get,
 * query, document and listener turn each read, cache hit, error and snapshot into named counters
 * through count. Firestore callbacks run later, so a read captures the outbox when it starts and
 * observing reinstalls it while the result is counted. initialize must run before bind can keep an
 * outbox or the session file can be written.
 */
package id.valvaria.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import id.valvaria.chat.ChatApi;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncReadMetrics {
    /**
     * Freezes the current outbox, possibly null, so a later callback credits the account that was
     * bound when the read was issued, even if bind has switched it since.
     */
    static Observation capture() { return new Observation(upload); }
    /**
     * Runs action with observation as this thread's override for count, then restores the previous
     * value or removes the entry, so nested calls unwind and pooled threads keep no stale
     * override.
     */
    static void observing(Observation observation, Runnable action) {
        ThreadLocal<Observation> local = SyncReadMetrics.observation;
        Observation previous = local.get();
        local.set(observation);
        try { action.run(); } finally {
            if (previous == null) local.remove();
            else local.set(previous);
        }
    }
    public static synchronized void bind(String uid, String businessId) {
        // Without an application context or a signed-in uid the outbox is dropped and the saved
        // binding is erased, so initialize won't restore it on the next start.
        if (app == null || uid == null || uid.isEmpty()) {
            upload = null;
            Context current = app;
            if (current != null) current.getSharedPreferences("read-observations", Context.MODE_PRIVATE)
                    .edit().remove("uid").remove("business").commit();
            return;
        }
        // Rebinding to the same pair keeps the existing outbox; a null businessId never matches,
        // so a new one is built.
        if (upload != null && upload.uid.equals(uid) && upload.business.equals(businessId)) return;
        try {
            upload = new MetricOutbox(app, uid, businessId, platform, device);
            // The pair is stored so initialize can rebind it later, and pending data is flushed on
            // the io thread rather than the caller's.
            app.getSharedPreferences("read-observations", Context.MODE_PRIVATE).edit().putString("uid", uid)
                    .putString("business", businessId).commit();
            io.execute(SyncReadMetrics::flushPending);
        } catch (Exception error) {
            // If the outbox can't be created, metrics stay local only and the failure is counted.
            upload = null;
            add("telemetryStorageErrors", 1);
        }
    }

    static synchronized void initialize(Context context) {
        // A successful run sets directory, so later calls return at once; any failure leaves it
        // null and the next call tries again.
        if (directory != null) return;
        try {
            app = context.getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("read-observations", Context.MODE_PRIVATE);
            device = prefs.getString("device", null);
            // The device id is generated once and kept in preferences across sessions.
            if (device == null) { device = UUID.randomUUID().toString(); prefs.edit().putString("device", device).commit(); }
            platform = context.getPackageName().endsWith(".penyedia") ? "android-admin" : "android-owner";
            directory = new File(context.getFilesDir(), "read-metrics");
            // Without a usable directory nothing is scheduled and no session file is ever written.
            if (!directory.isDirectory() && !directory.mkdirs()) { directory = null; return; }
            File[] old = directory.listFiles((dir, name) -> name.matches("session-[a-f0-9-]{36}\\.json"));
            // Removes session files last modified more than seven days ago (7 × 86,400,000 =
            // 604,800,000 ms); only names shaped like session-<36 hex or dash chars>.json are
            // considered.
            if (old != null) for (File file : old) if (System.currentTimeMillis() - file.lastModified() > 7 * 86_400_000L) file.delete();
            io.scheduleWithFixedDelay(SyncReadMetrics::flushPending, 60, 60, TimeUnit.SECONDS);
            String saved = prefs.getString("uid", "");
            // A saved binding is restored only when it belongs to the user ChatApi reports as
            // signed in now.
            if (!saved.isEmpty() && saved.equals(ChatApi.uid())) bind(saved, prefs.getString("business", ""));
            MetricUploadWorker.schedule(app);
        } catch (RuntimeException ignored) { directory = null; }
    }

    static void add(String name, long value) {
        counts.computeIfAbsent(name, ignored -> new AtomicLong()).addAndGet(value);
    }

    static void count(String path, String metric, long value) {
        add(metric, value); buckets.add(path, metric, value);
        Observation observed = observation.get();
        // A thread-local Observation set by observing takes priority over the live binding.
        MetricOutbox target = observed == null ? upload : observed.outbox;
        // Recorded only when the outbox belongs to the current ChatApi user and the path is in its
        // business scope: with business b1, businesses/b1 and businesses/b1/hauls pass,
        // businesses/b10/hauls fails thanks to the trailing-slash check, paths outside businesses/
        // pass, and an empty business accepts everything.
        if (target != null && target.uid.equals(ChatApi.uid())
                && (target.business.isEmpty() || !path.startsWith("businesses/") || path.equals("businesses/" + target.business)
                || path.startsWith("businesses/" + target.business + "/"))) {
            try { target.record(path, metric, value); } catch (Exception error) { add("telemetryStorageErrors", 1); }
        }
        // With no outbox the session file is rewritten at once on the calling thread.
        if (target == null && directory != null) save();
        synchronized (SyncReadMetrics.class) {
            // pending allows one delayed save at a time; save clears it, so a burst of counts
            // shares one write 60 seconds later.
            if (directory != null && !pending) { pending = true; io.schedule(SyncReadMetrics::save, 60, TimeUnit.SECONDS); }
        }
    }

    private static synchronized void save() {
        File target;
        // Clearing pending before writing lets counts arriving during the write schedule a fresh
        // save.
        synchronized (SyncReadMetrics.class) { pending = false; if (directory == null) return; target = new File(directory, "session-" + session + ".json"); }
        AtomicFile file = new AtomicFile(target); FileOutputStream stream = null;
        try {
            JSONArray rows = new JSONArray();
            // Writes a copy of the buckets so counting can continue; each hour and module pair
            // becomes one row.
            Map<Long, Map<String, Map<String, Long>>> copy = buckets.copy();
            for (Map.Entry<Long, Map<String, Map<String, Long>>> hour : copy.entrySet())
                for (Map.Entry<String, Map<String, Long>> module : hour.getValue().entrySet())
                    rows.put(new JSONObject().put("hour", hour.getKey()).put("module", module.getKey()).put("counts", new JSONObject(module.getValue())));
            JSONObject root = new JSONObject().put("schema", "valvaria.reads/1").put("platform", platform)
                    .put("device", device).put("session", session).put("rows", rows);
            // AtomicFile replaces the session file only on finishWrite, so a failed write keeps
            // the previous file and failWrite discards the partial one.
            stream = file.startWrite(); stream.write(root.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception ignored) { if (stream != null) file.failWrite(stream); }
    }

    static void flushPending() {
        // upload is read once so a concurrent bind can't swap the outbox mid-flush; a failed flush
        // is only counted.
        MetricOutbox target = upload;
        if (target != null) { try { target.flush(); } catch (Exception ignored) { add("telemetryUploadFailures", 1); } }
    }

    public static Task<DocumentSnapshot> get(DocumentReference reference, Source source) {
        // directDocumentReads counts every call, directRequests only reads that may reach the
        // server; the outbox is captured before the read starts.
        String path = reference.getPath(); Observation observed = capture(); count(path, "directDocumentReads", 1); if (source != Source.CACHE) count(path, "directRequests", 1); Task<DocumentSnapshot> task;
        try { task = reference.get(source); }
        catch (RuntimeException error) { error(path); throw error; }
        // The listener runs on whichever thread completes the task, counting under the captured
        // outbox; the same task is returned, so callers see its outcome unchanged.
        return task.addOnCompleteListener(Runnable::run, completed -> observing(observed, () -> {
            if (!completed.isSuccessful()) {
                // A failed cache-only read also counts as a miss.
                if (source == Source.CACHE) cache(path, false);
                error(path); return;
            }
            document("query.document", path, completed.getResult());
        }));
    }

    static Task<QuerySnapshot> get(Query query, String path, Source source, String fingerprint, String metric) {
        Observation observed = capture(); request(path, fingerprint); Task<QuerySnapshot> task;
        try { task = query.get(source); }
        catch (RuntimeException error) { error(path); throw error; }
        return task.addOnCompleteListener(Runnable::run, completed -> observing(observed, () -> {
            if (!completed.isSuccessful()) { if (source == Source.CACHE) cache(path, false); error(path); return; }
            query(metric, path, completed.getResult());
        }));
    }

    static void error(String path) { count(path, "readErrors", 1L); }
    /**
     * Every retry bumps both retry counters.
     */
    static void retry(String path) { count(path, "retryCount", 1L); count(path, "retries", 1L); }
    static void request(String path, String fingerprint) {
        count(path, "queryExecutions", 1L);
        // A null fingerprint, which identity returns when the query can't be encoded, never counts
        // as a duplicate.
        if (fingerprint != null && buckets.repeated("query", fingerprint)) count(path, "duplicateQueries", 1L);
    }
    static String identity(SyncQuery query) {
        try {
            return SyncCodec.key(query);
        } catch (Exception error) {
            return null;
        }
    }
    static void request(SyncQuery query) { request(query.path, identity(query)); }
    public static void cache(String path, boolean hit) { count(path, hit ? "cacheHits" : "cacheMisses", 1L); }
    /**
     * A document whose path ReadBuckets has already seen bumps both duplicate counters.
     */
    private static void observed(String path, DocumentSnapshot document) {
        if (document.getReference() != null && document.getReference().getPath() != null
                && buckets.repeated("doc", document.getReference().getPath())) {
            count(path, "duplicateDocumentReads", 1L); count(path, "duplicateReads", 1L);
        }
    }

    static void query(String metric, String path, QuerySnapshot snapshot) {
        // A snapshot without metadata is not counted at all.
        if (snapshot.getMetadata() == null) return;
        // Cache results count as hits plus their document count and stop here, so they never add
        // estimated reads.
        if (snapshot.getMetadata().isFromCache()) {
            add("local.snapshot", 1); cache(path, true); count(path, "cacheQueryDocuments", snapshot.size()); return;
        }
        cache(path, false); add(metric + ".responses", 1); add(metric + ".documents", snapshot.size());
        if (snapshot.isEmpty()) add(metric + ".empty", 1);
        count(path, "queryResponses", 1L); count(path, "queryResultDocuments", snapshot.size());
        // Only emptyQueries depends on the if; estimatedDocumentReads always counts at least one,
        // so an empty result adds 1 and 25 documents add 25.
        if (snapshot.isEmpty()) count(path, "emptyQueries", 1L); count(path, "estimatedDocumentReads", Math.max(1, snapshot.size()));
        for (DocumentSnapshot document : snapshot.getDocuments()) observed(path, document);
    }

    static void document(String metric, String path, DocumentSnapshot snapshot) {
        if (snapshot.getMetadata() == null) return;
        if (snapshot.getMetadata().isFromCache()) { add("local.document", 1); cache(path, true); return; }
        cache(path, false); count(path, "estimatedDocumentReads", 1);
        add(metric + ".responses", 1); add(metric + ".documents", snapshot.exists() ? 1 : 0);
        if (!snapshot.exists()) add(metric + ".missing", 1);
        // The transaction metric routes found and missing documents to transaction counters; only
        // found documents are checked for duplicates.
        if (snapshot.exists()) { count(path, "transaction".equals(metric) ? "transactionDocuments" : "directDocuments", 1L); observed(path, snapshot); }
        else count(path, "transaction".equals(metric) ? "missingTransactionDocuments" : "missingDocuments", 1L);
    }

    static void listener(String path, QuerySnapshot snapshot, boolean first, boolean changes) {
        // These counters are taken before the cache and pending-write checks, so every delivery is
        // counted here.
        add("listener.responses", 1); count(path, "listenerSnapshots", 1L); count(path, "listenerSnapshotDocuments", snapshot.size()); count(path, "listenerDocuments", snapshot.size());
        count(path, first ? "listenerInitialSnapshots" : "listenerUpdateSnapshots", 1L);
        if (snapshot.getMetadata().isFromCache()) { count(path, "listenerCacheSnapshots", 1L); cache(path, true); return; }
        if (snapshot.getMetadata().hasPendingWrites()) { count(path, "listenerPendingSnapshots", 1L); return; }
        // When changes is true the whole snapshot counts as server reads, at least one; otherwise
        // only document changes count, and removals go to listenerRemoved without a read.
        if (changes) {
            count(path, "listenerServerDocuments", snapshot.size()); count(path, "estimatedDocumentReads", Math.max(1, snapshot.size()));
            for (DocumentSnapshot document : snapshot.getDocuments()) observed(path, document);
        } else {
            for (DocumentChange change : snapshot.getDocumentChanges()) {
                boolean removed = change.getType() == DocumentChange.Type.REMOVED;
                count(path, removed ? "listenerRemoved" : "listenerServerDocuments", 1L);
                if (!removed) { count(path, "estimatedDocumentReads", 1L); observed(path, change.getDocument()); }
            }
        }
    }

    public static Map<String, Long> snapshot() {
        // Each counter is read separately, so increments racing with the copy may be partly
        // included.
        Map<String, Long> copy = new TreeMap<>();
        counts.forEach((key, value) -> copy.put(key, value.get()));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Clears only in-memory totals and buckets; the outbox and the file on disk are left as they
     * are.
     */
    public static void reset() { counts.clear(); buckets.clear(); }

    static final class Observation { final MetricOutbox outbox; Observation(MetricOutbox outbox) { this.outbox = outbox; } }
    private static final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
    private static final ReadBuckets buckets = new ReadBuckets(System::currentTimeMillis);
    /**
     * One id per class load names this process's session file.
     */
    private static final String session = UUID.randomUUID().toString();
    private static String device;
    private static String platform;
    private static Context app;
    private static volatile MetricOutbox upload;
    /**
     * Single thread, so saves and flushes scheduled here never overlap each other.
     */
    private static final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private static final ThreadLocal<Observation> observation = new ThreadLocal<>();
    /**
     * pending is guarded by the class monitor.
     */
    private static File directory; private static boolean pending;
    private SyncReadMetrics() { }
}
