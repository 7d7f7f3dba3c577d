/*
 * Answers Firestore queries either straight from the server or, for server reads on paths where
 * SyncRefresh.field is non-null, through a background load on a four-thread pool. That load merges
 * a locally stored baseline with anchor and delta reads and writes the result back to SyncStore.
 * All static state is guarded by the class lock. It includes a user generation, refresh window
 * counters, a map that lets identical in-flight queries share one Task, a short-lived cache of
 * network reads, and per-key stamps that pick which load may write. Sessions capture the user and
 * generation so that results arriving after a user change fail with CancellationException. Without
 * a successful initialize, store is null and every read goes direct.
 */
package id.valvaria.sync;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SyncEngine {
    /**
     * Captures the user, the generation and a new id when created. It is only built inside the
     * synchronized factory methods, so the increment of nextSessionId runs under the class lock.
     * shareDeltas picks the SyncRefresh.run overload and the wrap mode used in load.
     */
    public static final class ReadSession {
        private final SyncWindow window = new SyncWindow();
        private final String owner = uid();
        private final long version = generation;
        private final long sessionId = ++nextSessionId;
        private final boolean shareDeltas;

        private ReadSession(boolean shared) {
            this.shareDeltas = shared;
        }
    }

    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * The key is window/sessionId/owner/generation/queryKey. A matching call returns the in-flight
     * Task instead of starting another load, and the entry is removed when the Task completes.
     */
    private static final Map<String, Task<SyncSnapshot>> flights = new HashMap<>();
    /**
     * Records the time it was created, so network() can reuse a successful result for 1.5 s.
     */
    private static final class NetworkTask {
        final Task<QuerySnapshot> task;
        final long at = SystemClock.elapsedRealtime();

        NetworkTask(Task<QuerySnapshot> task) {
            this.task = task;
        }
    }

    /**
     * Insertion order makes the iterator's first key the oldest insertion, which network() evicts.
     */
    private static final Map<String, NetworkTask> network =
            new LinkedHashMap<>();
    /**
     * Maps a cacheKey to the stamp object of the most recently started load for it, and only that
     * load may write the store.
     */
    private static final Map<String, Object> newestLoad =
            new HashMap<>();
    /**
     * Holds, per path, the window number given by the latest refreshPaths call that named it.
     */
    private static final Map<String, Long> changedPaths = new HashMap<>();
    /**
     * Incremented when the signed-in user changes, which invalidates every session, flight key and
     * cache key that embeds the old value.
     */
    private static long generation;
    private static long nextWindow;
    private static long networkWindow;
    private static long nextSessionId;
    /**
     * Starts empty so that the first sign-in does not count as a user change.
     */
    private static String previousUid = "";
    private static SyncStore store;

    /**
     * The read counters grow only when server results arrive, and by at least 1 even for an empty
     * result.
     */
    public static final AtomicLong metadataReads = new AtomicLong();
    public static final AtomicLong dataReads = new AtomicLong();
    public static final AtomicLong changeReads = new AtomicLong();
    public static final AtomicLong cacheHits = new AtomicLong();

    /**
     * All paths in one call share a single new window. With nextWindow at 4, every path gets 5, so
     * windowFor changes and later queries stop matching earlier flight and network keys.
     */
    public static synchronized void refreshPaths(String... paths) {
        long window = ++nextWindow;
        for (String path : paths) changedPaths.put(path, window);
    }

    /**
     * Returns the largest of the global window, the path's own window and the window of
     * SyncRefresh.auditPath(path). For example, networkWindow 3 with a path window of 5 gives 5.
     * Callers hold the class lock.
     */
    private static long windowFor(String path) {
        return Math.max(
                networkWindow,
                Math.max(
                        changedPaths.getOrDefault(path, 0L),
                        changedPaths.getOrDefault(SyncRefresh.auditPath(path), 0L)));
    }

    /**
     * Returns null when no store is available. Sessions made here share deltas, while
     * paginationSession makes sessions that do not.
     */
    public static synchronized ReadSession readSession() {
        return store == null ? null : new ReadSession(true);
    }

    public static synchronized ReadSession paginationSession() {
        return store == null ? null : new ReadSession(false);
    }

    /**
     * Fails if the user differs from the captured owner, or if the generation has moved since the
     * capture.
     */
    private static synchronized void sameSession(String owner, long version) {
        sameUser(owner);
        if (version != generation) {
            throw new java.util.concurrent.CancellationException(
                    "Data atau sesi berubah. Muat ulang.");
        }
    }

    private SyncEngine() {}

    /**
     * Metrics are initialized on every call, but the store is created only once. If creating it
     * fails, store stays null, reads go direct, and a later call tries again. The auth listener is
     * registered only after the store exists.
     */
    public static synchronized void initialize(Context context) {
        SyncReadMetrics.initialize(context);
        if (store != null) return;
        try {
            store = new SyncStore(context.getApplicationContext());
        } catch (RuntimeException storageError) {
            Log.w("SawitSync",
                    "Penyimpanan lokal belum tersedia; memakai server.");
            return;
        }
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            String value = auth.getCurrentUser() == null
                    ? "" : auth.getCurrentUser().getUid();
            synchronized (SyncEngine.class) {
                // A move from a non-empty uid to any other value, including sign-out to "", bumps
                // the generation, empties the store and resets all windows. A sign-in from "" does
                // not.
                if (!previousUid.isEmpty() && !previousUid.equals(value)) {
                    generation++;
                    store.clear();
                    refresh();
                }
                previousUid = value;
            }
        });
    }

    /**
     * Raises the global window above every earlier path window, so per-path entries are no longer
     * needed. Old flights are left in place, but their keys no longer match.
     */
    public static synchronized void refresh() {
        networkWindow = ++nextWindow;
        changedPaths.clear();
        network.clear();
    }

    public static SyncCollection collection(
            FirebaseFirestore database, String path) {
        return new SyncCollection(database.collection(path));
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser() == null
                ? "" : FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * An empty owner always fails, so work captured while signed out can never pass this check.
     */
    static void sameUser(String owner) {
        if (owner.isEmpty() || !owner.equals(uid())) {
            throw new java.util.concurrent.CancellationException(
                    "Sesi berubah. Masuk kembali.");
        }
    }

    static Task<SyncSnapshot> query(SyncQuery query, Source source) {
        return query(query, source, null);
    }

    /**
     * The uid is captured before the request and checked again when it completes, so a result that
     * arrives after a user switch fails. Only reads that did not come from the cache are counted
     * as data reads.
     */
    static Task<SyncSnapshot> queryDirect(
            SyncQuery query, Source source, ReadSession session) {
        String owner = uid();
        return SyncReadMetrics.get(
                        query.remote,
                        query.path,
                        source,
                        SyncReadMetrics.identity(query),
                        "query.direct")
                .continueWith(Runnable::run, task -> {
                    if (!task.isSuccessful()) throw task.getException();
                    if (session != null) {
                        sameSession(session.owner, session.version);
                    } else if (!owner.equals(uid())) {
                        throw new CancellationException("Sesi berubah.");
                    }
                    if (task.getResult().getMetadata() == null
                            || !task.getResult().getMetadata().isFromCache()) {
                        dataReads.addAndGet(Math.max(1, task.getResult().size()));
                    }
                    return SyncSnapshot.of(task.getResult());
                });
    }

    /**
     * The session is checked before anything else. Non-server sources, a missing store and paths
     * without a refresh field all fall back to queryDirect. A key that fails to encode gives a
     * failed Task rather than a thrown exception.
     */
    static Task<SyncSnapshot> query(
            SyncQuery query, Source source, ReadSession session) {
        if (session != null) {
            try {
                sameSession(session.owner, session.version);
            } catch (java.util.concurrent.CancellationException error) {
                return Tasks.forException(error);
            }
        }
        if (source != Source.SERVER || store == null
                || SyncRefresh.field(query.path) == null) {
            return queryDirect(query, source, session);
        }
        String owner = uid();
        String key;
        try {
            key = SyncCodec.key(query);
        } catch (Exception error) {
            return Tasks.forException(error);
        }
        synchronized (SyncEngine.class) {
            long version = generation;
            // The session is checked again under the lock, so a user switch between the first
            // check and here cannot start a load.
            if (session != null && (!session.owner.equals(owner)
                    || session.version != version)) {
                return Tasks.forException(new CancellationException(
                        "Sesi berubah."));
            }
            String cacheKey = owner + "/" + version + "/" + key;
            long window = windowFor(query.path);
            long sessionId = session == null ? 0L : session.sessionId;
            // For example, window 5, session 7, owner "u", generation 2 and key K give
            // "5/7/u/2/K". Calls without a session use 0, so they share flights with each other
            // but never with session calls.
            String flightKey = window + "/" + sessionId + "/" + cacheKey;
            Task<SyncSnapshot> current = flights.get(flightKey);
            SyncReadMetrics.cache(query.path, current != null);
            if (current != null) return current;
            // A later query with the same cacheKey replaces this stamp, so the older load finishes
            // but does not write the store.
            Object stamp = new Object();
            newestLoad.put(cacheKey, stamp);
            Task<SyncSnapshot> task = Tasks.call(IO, () -> {
                long started = SystemClock.elapsedRealtime();
                SyncReadMetrics.count(query.path, "syncRuns", 1L);
                try {
                    return load(query, owner, key, version, window, session,
                            cacheKey, stamp);
                } catch (Exception error) {
                    SyncReadMetrics.count(query.path, "syncFailures", 1L);
                    throw error;
                } finally {
                    SyncReadMetrics.count(query.path, "syncDurationMs",
                            SystemClock.elapsedRealtime() - started);
                }
            });
            flights.put(flightKey, task);
            // The two-argument removes drop the entries only if they still hold this Task and this
            // stamp, so they never remove a newer flight.
            task.addOnCompleteListener(Runnable::run, ignored -> {
                synchronized (SyncEngine.class) {
                    flights.remove(flightKey, task);
                    newestLoad.remove(cacheKey, stamp);
                }
            });
            return task;
        }
    }

    /**
     * Reuses an entry that is still running, or one that succeeded less than 1500 ms ago. If a
     * result succeeded at t=1000, a request at t=2400 reuses it and a request at t=2600 issues a
     * new read. A failed entry is counted as a retry and then replaced. The counter passed in also
     * picks the label: metadataReads gives "query.anchor", and any other counter gives
     * "query.delta".
     */
    private static synchronized Task<QuerySnapshot> network(
            String owner, long version, long window, long sessionId,
            String path, String key, Query query, AtomicLong usage) {
        sameSession(owner, version);
        String cacheKey = owner + "/" + version + "/" + window
                + "/" + sessionId + "/" + key;
        NetworkTask current = network.get(cacheKey);
        boolean hit = current != null
                && (!current.task.isComplete()
                || (current.task.isSuccessful()
                && SystemClock.elapsedRealtime() - current.at < 1_500));
        SyncReadMetrics.cache(path, hit);
        if (hit) return current.task;
        if (current != null && current.task.isComplete()
                && !current.task.isSuccessful()) {
            SyncReadMetrics.retry(path);
        }
        Task<QuerySnapshot> task = SyncReadMetrics.get(query, path,
                Source.SERVER, key,
                usage == metadataReads ? "query.anchor"
                : "query.delta");
        network.put(cacheKey, new NetworkTask(task));
        // Drop the oldest entry once the cache is full.
        if (network.size() > 128) {
            network.remove(network.keySet().iterator().next());
        }
        task.addOnSuccessListener(Runnable::run,
                snapshot -> usage.addAndGet(
                        Math.max(1, snapshot.size())));
        return task;
    }

    /**
     * Blocks for up to 60 seconds and throws if that time runs out. It runs on the IO pool inside
     * load.
     */
    private static <T> T await(Task<T> task) throws Exception {
        return Tasks.await(task, 60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Reads the stored baseline and hands SyncRefresh a Source whose three callbacks issue the
     * remote reads. It then writes the refreshed entry only if nothing made it stale. The session
     * is checked after each step that can take long.
     */
    private static SyncSnapshot load(
            SyncQuery query, String owner, String key, long version,
            long window, ReadSession session, String cacheKey, Object stamp)
            throws Exception {
        sameSession(owner, version);
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        SyncStore.Entry baseline = store.read(owner, key);
        SyncRefresh.Source source = new SyncRefresh.Source() {
            public Timestamp latest(String collection, String field)
                    throws Exception {
                // A descending order with limit 1 returns the newest value of the field, and an
                // empty collection gives SyncRefresh.ZERO. Session id 0 lets every session share
                // these anchor reads.
                QuerySnapshot snapshot = await(network(
                        owner, version, window, 0L, collection,
                        collection + "/latest/" + field,
                        database.collection(collection)
                                .orderBy(field, Query.Direction.DESCENDING)
                                .limit(1),
                        metadataReads));
                return snapshot.isEmpty() ? SyncRefresh.ZERO
                        : snapshot.getDocuments().get(0).getTimestamp(field);
            }

            // Goes straight to the server and does not use the network cache.
            public List<SyncDocument> baseline(SyncQuery baseQuery)
                    throws Exception {
                sameSession(owner, version);
                QuerySnapshot snapshot = await(SyncReadMetrics.get(
                        baseQuery.remote, baseQuery.path, Source.SERVER,
                        SyncReadMetrics.identity(baseQuery),
                        "query.baseline"));
                dataReads.addAndGet(Math.max(1, snapshot.size()));
                return SyncSnapshot.of(snapshot).getDocuments();
            }

            public List<SyncDocument> changes(
                    String collection, String field, Timestamp after, int limit)
                    throws Exception {
                // The lower bound is inclusive, so documents with exactly the after timestamp are
                // read again. The cache key includes both after and limit.
                com.google.firebase.firestore.Query delta =
                        database.collection(collection)
                                .whereGreaterThanOrEqualTo(field, after)
                                .orderBy(field).limit(limit);
                return SyncSnapshot.of(await(network(owner, version, window,
                        session == null ? 0L : session.sessionId,
                        collection, collection + "/since/" + field + "/"
                        + after + "/" + limit, delta,
                        collection.endsWith("/auditEvents")
                                ? changeReads : dataReads))).getDocuments();
            }
        };
        if (session != null) {
            // Wrapped Sources let the session's window take part in each callback.
            source = session.window.wrap(source, session.shareDeltas);
        }
        SyncStore.Entry refreshed = session != null && session.shareDeltas
                ? SyncRefresh.run(query, baseline, source,
                System.currentTimeMillis(), SyncRefresh.DELTA_BUDGET)
                : SyncRefresh.run(query, baseline, source,
                System.currentTimeMillis());
        sameSession(owner, version);
        // The read counts as a cache hit when a baseline existed and both its stamp and its token
        // came back unchanged.
        if (baseline != null && refreshed.stamp.equals(baseline.stamp)
                && refreshed.token.equals(baseline.token)) {
            cacheHits.incrementAndGet();
        }
        try {
            synchronized (SyncEngine.class) {
                sameSession(owner, version);
                // Only the newest load for the current window may write the cache.
                if (windowFor(query.path) == window
                        && newestLoad.get(cacheKey) == stamp) {
                    store.write(owner, key, refreshed);
                }
            }
        } catch (java.util.concurrent.CancellationException error) {
            throw error;
        } catch (Exception error) {
            Log.w("SawitSync",
                    "Data server berhasil dibaca; cache belum dapat disimpan.");
        }
        sameSession(owner, version);
        return new SyncSnapshot(refreshed.rows);
    }
}
