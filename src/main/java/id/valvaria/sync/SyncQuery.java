/*
 * Builds a query that grows a Firestore Query and, alongside it, a local copy of its filters,
 * orders, start cursor and limit. The local copy lets matches, compareRows and select evaluate the
 * same query in memory over stored SyncDocuments. Every builder returns a new instance and copies
 * only the list it extends. The other list is shared, and no code shown changes it after
 * construction. The get methods go through SyncEngine, and addSnapshotListener records metrics
 * before passing each event to the caller.
 */
package id.valvaria.sync;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncQuery {
    protected SyncQuery(Query remote, String path) {
        this(remote, path, new ArrayList<>(), new ArrayList<>(), null, 0L);
    }

    private SyncQuery(
            Query remote,
            String path, List<Filter> filters, List<Order> orders,
            SyncDocument start, long limit) {
        this.remote = remote;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        after = start;
        maximum = limit;
    }

    final Query remote;
    final String path;
    final List<Filter> filters;
    final List<Order> orders;
    final SyncDocument after;
    /**
     * A limit of 0 means no limit in select, and that is the constructor's default.
     */
    final long maximum;

    public Query raw() {
        return remote;
    }

    private SyncQuery filter(
            String field, String operation, Object value, Query filtered) {
        List<Filter> copy = new ArrayList<>(filters);
        copy.add(new Filter(field, operation, value));
        return new SyncQuery(filtered, path, copy, orders, after, maximum);
    }

    public SyncQuery whereEqualTo(String field, Object value) {
        return filter(field, "eq", value, remote.whereEqualTo(field, value));
    }

    /**
     * Locally the filter is stored under "__name__", which value() reads as the document id.
     */
    public SyncQuery whereEqualTo(FieldPath path, Object value) {
        return filter("__name__", "eq", value, remote.whereEqualTo(path, value));
    }

    public SyncQuery whereGreaterThanOrEqualTo(String field, Object value) {
        return filter(field, "ge", value,
                remote.whereGreaterThanOrEqualTo(field, value));
    }

    public SyncQuery whereGreaterThan(String field, Object value) {
        return filter(field, "gt", value, remote.whereGreaterThan(field, value));
    }

    public SyncQuery whereLessThan(String field, Object value) {
        return filter(field, "lt", value, remote.whereLessThan(field, value));
    }

    public SyncQuery whereIn(String field, List<? extends Object> values) {
        // The values are copied, so later changes to the caller's list do not change local
        // matching.
        return filter(field, "in", new ArrayList<>(values),
                remote.whereIn(field, values));
    }

    public SyncQuery whereIn(FieldPath path, List<? extends Object> values) {
        return filter("__name__", "in", new ArrayList<>(values),
                remote.whereIn(path, values));
    }

    public SyncQuery orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public SyncQuery orderBy(String field, Direction direction) {
        return order(field, direction, remote.orderBy(field, direction == Direction.ASCENDING
                ? Query.Direction.ASCENDING : Query.Direction.DESCENDING));
    }

    public SyncQuery orderBy(FieldPath path) {
        return orderBy(path, Direction.ASCENDING);
    }

    public SyncQuery orderBy(FieldPath path, Direction direction) {
        return order("__name__", direction, remote.orderBy(path,
                direction == Direction.ASCENDING
                        ? Query.Direction.ASCENDING
                        : Query.Direction.DESCENDING));
    }

    private SyncQuery order(String field, Direction direction, Query ordered) {
        List<Order> copy = new ArrayList<>(orders);
        copy.add(new Order(field, direction == Direction.DESCENDING));
        return new SyncQuery(ordered, path, filters, copy, after, maximum);
    }

    public SyncQuery limit(long value) {
        return new SyncQuery(remote.limit(value), path, filters, orders,
                after, value);
    }

    /**
     * When no order is on "__name__", one is added that follows the direction of the last order.
     * Orders [date desc] become [date desc, __name__ desc], and no orders become [__name__ asc].
     */
    private List<Order> effectiveOrders() {
        List<Order> keys = new ArrayList<>(orders);
        // Break ties by document id in the direction of the last order.
        if (keys.stream().noneMatch(order -> order.field.equals("__name__"))) {
            boolean last = !keys.isEmpty()
                    && keys.get(keys.size() - 1).desc;
            keys.add(new Order("__name__", last));
        }
        return keys;
    }

    /**
     * Takes one cursor value from the document for each effective order. The remote query gets an
     * explicit document-id order when none exists, so the number of cursor values matches the
     * number of orderBy clauses. The document is kept as after, and matches then requires rows to
     * sort strictly after it.
     */
    public SyncQuery startAfter(SyncDocument value) {
        List<Object> values = new ArrayList<>();
        for (Order order : effectiveOrders()) {
            values.add(value(value, order.field));
        }
        Query direct = remote;
        if (orders.stream().noneMatch(order -> order.field.equals("__name__"))) {
            boolean last = !orders.isEmpty()
                    && orders.get(orders.size() - 1).desc;
            direct = direct.orderBy(FieldPath.documentId(),
                    last ? Query.Direction.DESCENDING : Query.Direction.ASCENDING);
        }
        return new SyncQuery(
                direct.startAfter(values.toArray()),
                path, filters, orders, value, maximum);
    }

    public Task<SyncSnapshot> get(Source source) {
        return SyncEngine.query(this, source);
    }

    public Task<SyncSnapshot> get(Source source, SyncEngine.ReadSession session) {
        return SyncEngine.query(this, source, session);
    }

    public Task<SyncSnapshot> getDirect(Source source) {
        return SyncEngine.queryDirect(this, source, null);
    }

    public ListenerRegistration addSnapshotListener(
            MetadataChanges metadata, EventListener<QuerySnapshot> listener) {
        // These flags mark the first snapshot, and the first snapshot that is neither from the
        // cache nor holding pending writes, for metrics.
        AtomicBoolean first = new AtomicBoolean(true);
        AtomicBoolean firstServer = new AtomicBoolean(true);
        SyncReadMetrics.Observation observation =
                SyncReadMetrics.capture();
        return remote.addSnapshotListener(
                metadata, (snapshot, error) -> {
                    SyncReadMetrics.observing(observation, () -> {
                        if (error != null) {
                            SyncReadMetrics.error(listenerModule());
                        } else if (snapshot != null) {
                            // getAndSet comes last in the condition, so snapshots from the cache
                            // do not use up the first-server flag.
                            boolean serverFirst =
                                    !snapshot.getMetadata().isFromCache()
                                            && !snapshot.getMetadata()
                                            .hasPendingWrites()
                                            && firstServer.getAndSet(false);
                            SyncReadMetrics.listener(
                                    listenerModule(), snapshot,
                                    first.getAndSet(false), serverFirst);
                        }
                    });
                    // The caller's listener is called after the metrics, for errors too.
                    listener.onEvent(snapshot, error);
                });
    }

    /**
     * Returns the label used for metrics. Queries on a transactions path ordered first by
     * updatedAt or secondAt get fixed names, and all other queries use their path.
     */
    private String listenerModule() {
        if (path != null && path.endsWith("/transactions")
                && !orders.isEmpty()) {
            if (orders.get(0).field.equals("updatedAt")) {
                return "inboxUpdates";
            }
            if (orders.get(0).field.equals("secondAt")) {
                return "inboxCompleted";
            }
        }
        return path;
    }

    static final class Filter {
        final String field;
        final String op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    static final class Order {
        final String field;
        final boolean desc;

        Order(String field, boolean desc) {
            this.field = field;
            this.desc = desc;
        }
    }

    public enum Direction {
        ASCENDING, DESCENDING
    }

    static Object value(SyncDocument row, String field) {
        if (field.equals("__name__")) return row.getId();
        return row.get(field);
    }

    /**
     * Null sorts before any value. Numbers are compared as doubles if either one is a Double, and
     * as longs otherwise, so Long 3 against Double 2.5 gives 1 and Integer 3 against Long 3 gives
     * 0. Other values use Comparable, so values of different non-numeric types throw
     * ClassCastException.
     */
    static int compare(Object left, Object right) {
        if (left == right) return 0;
        if (left == null) return -1;
        if (right == null) return 1;
        if (left instanceof Number && right instanceof Number) {
            return left instanceof Double || right instanceof Double
                    ? Double.compare(((Number) left).doubleValue(),
                    ((Number) right).doubleValue())
                    : Long.compare(((Number) left).longValue(),
                    ((Number) right).longValue());
        }
        @SuppressWarnings({"rawtypes", "unchecked"})
        int value = ((Comparable) left).compareTo(right);
        return value;
    }

    /**
     * Walks the effective orders and returns the first result that is not 0. The result is negated
     * for descending keys.
     */
    int compareRows(SyncDocument left, SyncDocument right) {
        for (Order order : effectiveOrders()) {
            int value = compare(value(left, order.field), value(right, order.field));
            if (value != 0) return order.desc ? -value : value;
        }
        return 0;
    }

    /**
     * A row fails if it does not exist, or if it lacks a field that is ordered on or filtered on.
     * "ge" lets equal values pass while "gt" does not, so a row value of 10 passes ge 10 but fails
     * gt 10. "in" passes if any candidate compares equal.
     */
    boolean matches(SyncDocument row) {
        if (!row.exists()) return false;
        for (Order order : orders) {
            if (!order.field.equals("__name__") && !row.contains(order.field)) {
                return false;
            }
        }
        for (Filter filter : filters) {
            Object value = value(row, filter.field);
            if (!filter.field.equals("__name__") && !row.contains(filter.field)) return false;
            if (filter.op.equals("in")) {
                boolean matched = false;
                for (Object candidate : (List<?>) filter.value) {
                    matched = matched || compare(value, candidate) == 0;
                }
                if (!matched) return false;
            } else {
                int result = compare(value, filter.value);
                if (filter.op.equals("eq") && result != 0
                        || filter.op.equals("ge") && result < 0
                        || filter.op.equals("gt") && result <= 0
                        || filter.op.equals("lt") && result >= 0) return false;
            }
        }
        return after == null || compareRows(row, after) > 0;
    }

    /**
     * Keeps the matching rows, sorts them and cuts them to the limit. With a limit of 2 and five
     * matches, the first two in sort order are returned.
     */
    List<SyncDocument> select(Collection<SyncDocument> rows) {
        List<SyncDocument> result = new ArrayList<>();
        for (SyncDocument row : rows) {
            if (matches(row)) result.add(row);
        }
        result.sort(this::compareRows);
        if (maximum > 0 && result.size() > maximum) {
            return new ArrayList<>(result.subList(0, (int) maximum));
        }
        return result;
    }
}
