/*
 * Stand-in for Firestore's Query: filters, orders, a limit and a start-after cursor, run over
 * the in-memory database's documents of one collection. Listeners run the query again after
 * every write and are told when its result changed.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private interface Filter { boolean test(String id, Map<String, Object> data); }

    final FirebaseFirestore db;
    final String path;
    private final List<Filter> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Boolean> descending = new ArrayList<>();
    private long limit = -1;
    private List<Object> after;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query out = new Query(db, path);
        out.filters.addAll(filters);
        out.orderFields.addAll(orderFields);
        out.descending.addAll(descending);
        out.limit = limit;
        out.after = after;
        return out;
    }

    private Query where(String field, Filter filter) {
        Query out = copy();
        out.filters.add((id, data) -> Values.has(data, field) && filter.test(id, data));
        return out;
    }

    private Query compare(String field, Object value, java.util.function.IntPredicate accept) {
        return where(field, (id, data) -> {
            Object actual = Values.field(id, data, field);
            return sameKind(actual, value) && accept.test(Values.compare(actual, value));
        });
    }

    /** Range and equality filters match only values of the same kind, as on the server. */
    private static boolean sameKind(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return true;
        return a.getClass() == b.getClass();
    }

    public Query whereEqualTo(String field, Object value) { return compare(field, value, c -> c == 0); }
    public Query whereEqualTo(FieldPath field, Object value) { return whereEqualTo(field.path, value); }
    public Query whereGreaterThan(String field, Object value) { return compare(field, value, c -> c > 0); }
    public Query whereGreaterThanOrEqualTo(String field, Object value) { return compare(field, value, c -> c >= 0); }
    public Query whereLessThan(String field, Object value) { return compare(field, value, c -> c < 0); }
    public Query whereLessThanOrEqualTo(String field, Object value) { return compare(field, value, c -> c <= 0); }

    /**
     * An empty list matches no document here, while Firestore rejects it.
     */
    public Query whereIn(String field, List<?> values) {
        return where(field, (id, data) -> {
            Object actual = Values.field(id, data, field);
            for (Object value : values) if (Values.compare(actual, value) == 0) return true;
            return false;
        });
    }

    public Query whereIn(FieldPath field, List<?> values) { return whereIn(field.path, values); }

    public Query whereArrayContains(String field, Object value) {
        return where(field, (id, data) -> {
            Object actual = Values.field(id, data, field);
            return actual instanceof List && ((List<?>) actual).contains(value);
        });
    }

    public Query orderBy(String field) { return orderBy(field, Direction.ASCENDING); }
    public Query orderBy(FieldPath field, Direction direction) { return orderBy(field.path, direction); }

    public Query orderBy(String field, Direction direction) {
        Query out = copy();
        out.orderFields.add(field);
        out.descending.add(direction == Direction.DESCENDING);
        return out;
    }

    /**
     * A zero limit returns no documents and a negative one returns all of them here, while
     * Firestore rejects any limit that is not positive.
     */
    public Query limit(long value) {
        Query out = copy();
        out.limit = value;
        return out;
    }

    public Query startAfter(DocumentSnapshot document) {
        List<Object> values = new ArrayList<>();
        for (String field : orderFields) values.add(Values.field(document.getId(), document.data, field));
        values.add(document.getId());
        Query out = copy();
        out.after = values;
        return out;
    }

    /**
     * Values beyond the orderBy fields are compared with document ids here (see pastCursor), while
     * Firestore rejects more values than orderBy clauses.
     */
    public Query startAfter(Object... values) {
        Query out = copy();
        out.after = new ArrayList<>(Arrays.asList(values));
        return out;
    }

    private Comparator<Map.Entry<String, Map<String, Object>>> order() {
        return (left, right) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int result = Values.compare(Values.field(id(left), left.getValue(), orderFields.get(i)),
                        Values.field(id(right), right.getValue(), orderFields.get(i)));
                if (result != 0) return descending.get(i) ? -result : result;
            }
            boolean lastDescending = !descending.isEmpty() && descending.get(descending.size() - 1);
            int result = id(left).compareTo(id(right));
            return orderFields.contains(FieldPath.DOCUMENT_ID) ? 0 : lastDescending ? -result : result;
        };
    }

    private static String id(Map.Entry<String, Map<String, Object>> entry) {
        return entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1);
    }

    private boolean pastCursor(Map.Entry<String, Map<String, Object>> entry) {
        if (after == null) return true;
        for (int i = 0; i < after.size(); i++) {
            boolean byId = i >= orderFields.size();
            Object value = byId ? id(entry) : Values.field(id(entry), entry.getValue(), orderFields.get(i));
            int result = Values.compare(value, after.get(i));
            boolean desc = byId ? !descending.isEmpty() && descending.get(descending.size() - 1) : descending.get(i);
            if (result != 0) return desc ? result < 0 : result > 0;
        }
        return false;
    }

    List<DocumentSnapshot> run(Collection<Map.Entry<String, Map<String, Object>>> rows, boolean fromCache) {
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows) {
            if (row.getValue() == null || !row.getKey().startsWith(path + "/")
                    || row.getKey().indexOf('/', path.length() + 1) >= 0) continue;
            boolean keep = true;
            for (Filter filter : filters) keep &= filter.test(id(row), row.getValue());
            for (String field : orderFields) keep &= Values.has(row.getValue(), field);
            if (keep && pastCursor(row)) matches.add(row);
        }
        matches.sort(order());
        List<DocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : matches) {
            if (limit >= 0 && out.size() >= limit) break;
            out.add(new QueryDocumentSnapshot(new DocumentReference(db, row.getKey()), Values.copy(row.getValue()), fromCache));
        }
        return out;
    }

    public Task<QuerySnapshot> get() { return get(Source.DEFAULT); }

    /**
     * Source.DEFAULT never falls back to the cache here, while Firestore does when the server
     * cannot be reached.
     */
    public Task<QuerySnapshot> get(Source source) {
        try {
            return Tasks.forResult(read(source, null));
        } catch (FirebaseFirestoreException error) {
            return Tasks.forException(error);
        }
    }

    QuerySnapshot read(Source source, List<DocumentSnapshot> previous) throws FirebaseFirestoreException {
        synchronized (db) {
            if (source == Source.CACHE) return new QuerySnapshot(run(db.cache.entrySet(), true), previous, true);
            db.check(path + "/x");
            List<DocumentSnapshot> documents = run(db.documents.entrySet(), false);
            for (DocumentSnapshot document : documents) db.cache.put(document.getReference().getPath(), Values.copy(document.data));
            return new QuerySnapshot(documents, previous, false);
        }
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /**
     * The MetadataChanges argument is ignored, so events fire only when documents change, never
     * for metadata alone as Firestore's INCLUDE allows.
     */
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        Listener registration = new Listener(listener);
        synchronized (db) { db.listeners.add(registration); }
        db.post(registration::refresh);
        return registration;
    }

    final class Listener implements ListenerRegistration {
        private final EventListener<QuerySnapshot> listener;
        private List<DocumentSnapshot> last;
        private boolean removed;

        Listener(EventListener<QuerySnapshot> listener) { this.listener = listener; }

        void refresh() {
            if (removed) return;
            try {
                // Every event here is read from the database and none is marked from cache, while
                // Firestore may deliver a cached result first.
                QuerySnapshot snapshot = read(Source.SERVER, last);
                if (last != null && snapshot.getDocumentChanges().isEmpty()) return;
                last = snapshot.getDocuments();
                listener.onEvent(snapshot, null);
            } catch (FirebaseFirestoreException error) {
                remove();
                listener.onEvent(null, error);
            }
        }

        @Override public void remove() {
            removed = true;
            synchronized (db) { db.listeners.remove(this); }
        }
    }
}
