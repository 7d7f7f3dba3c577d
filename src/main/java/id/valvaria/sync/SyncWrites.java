/*
 * Wraps Firestore transactions to count reads for telemetry and to note which collections were
 * written, so those collections can be refreshed after commit. runTransaction gives the body a
 * fresh Tx on each attempt; Tx's get records request, read and error metrics, and set, update and
 * delete record the parent collection path before delegating. Only the last attempt's paths are
 * kept, and they go to SyncEngine.refreshPaths only when the transaction task succeeds. SyncRef
 * overloads unwrap to the raw reference.
 */
package id.valvaria.sync;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Transaction;

import java.util.Map;

/** App-wide Firestore transaction telemetry and visible-cache invalidation. */
public final class SyncWrites {
    /**
     * Firestore may call the transaction function more than once, so a Body can run once per
     * attempt.
     */
    public interface Body<T> { T run(Tx tx) throws FirebaseFirestoreException; }

    public static final class Tx {
        /**
         * Collection paths written in this attempt; a set, so several writes to one collection
         * produce a single path.
         */
        private final java.util.Set<String> paths = new java.util.HashSet<>();
        private final Transaction tx;
        private final FirebaseFirestore db;
        Tx(FirebaseFirestore db, Transaction tx) { this.db = db; this.tx = tx; }
        public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
            SyncReadMetrics.count(ref.getPath(), "transactionRequests", 1); SyncReadMetrics.count(ref.getPath(), "transactionReads", 1);
            // Failures are counted and then rethrown, so the transaction still fails as it would
            // without the wrapper.
            try { DocumentSnapshot out = tx.get(ref); SyncReadMetrics.document("transaction", ref.getPath(), out); return out; }
            catch (FirebaseFirestoreException error) { SyncReadMetrics.error(ref.getPath()); throw error; }
        }
        public SyncDocument get(SyncRef ref) throws FirebaseFirestoreException {
            return SyncDocument.of(get(ref.raw()));
        }
        /**
         * The parent of a document reference is its collection, which is the path recorded for the
         * refresh.
         */
        public void set(DocumentReference ref, Map<String, Object> data) { paths.add(ref.getParent().getPath()); tx.set(ref, data); }
        public void set(DocumentReference ref, Map<String, Object> data, SetOptions options) { paths.add(ref.getParent().getPath()); tx.set(ref, data, options); }
        public void set(SyncRef ref, Map<String, Object> data) { set(ref.raw(), data); }
        public void update(DocumentReference ref, String field, Object value, Object... fields) { paths.add(ref.getParent().getPath()); tx.update(ref, field, value, fields); }
        public void update(DocumentReference ref, Map<String, Object> data) { paths.add(ref.getParent().getPath()); tx.update(ref, data); }
        public void update(SyncRef ref, String field, Object value, Object... fields) { update(ref.raw(), field, value, fields); }
        public void update(SyncRef ref, Map<String, Object> data) { update(ref.raw(), data); }
        public void delete(DocumentReference ref) { paths.add(ref.getParent().getPath()); tx.delete(ref); }
        public void delete(SyncRef ref) { delete(ref.raw()); }
    }

    public static <T> Task<T> runTransaction(FirebaseFirestore db, Body<T> body) {
        // Shared across retries: the first attempt reads 0, and each later attempt counts one
        // retry.
        java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicReference<String[]> paths = new java.util.concurrent.atomic.AtomicReference<>(new String[0]);
        return db.runTransaction(transaction -> {
            if (attempts.getAndIncrement() > 0) SyncReadMetrics.retry("other");
            Tx wrapped = new Tx(db, transaction);
            T out = body.run(wrapped);
            // Overwrites rather than merges, so collections written only in a discarded attempt
            // are not refreshed.
            paths.set(wrapped.paths.toArray(new String[0]));
            return out;
        }).addOnSuccessListener(Runnable::run, ignored -> SyncEngine.refreshPaths(paths.get()));
    }

    private SyncWrites() { }
}
