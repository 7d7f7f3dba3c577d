/*
 * Refreshes a stored query result incrementally: run fetches rows whose tracked field changed
 * after the saved watermark, plus deletion events from the business audit log, and merges them
 * through SyncReconciler. It falls back to a full baseline when there is no usable entry, the
 * epoch differs, the cursor can't be read, the clock check fails, the baseline is 24 hours old,
 * either delta exceeds the budget, or the merge returns null. The result is a SyncStore.Entry
 * holding the epoch, an encoded Cursor with the audit watermark and baseline time, the field
 * watermark and the rows.
 */
package id.valvaria.sync;

import com.google.firebase.Timestamp;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Field-scoped incremental refresh that falls back to a full baseline. */
final class SyncRefresh {
    /**
     * Audit watermark used when the collection has no audit log.
     */
    static final Timestamp ZERO = new Timestamp(0L, 0);
    static final long BASELINE_MAX_AGE = 24L * 60L * 60L * 1000L;
    static final int DELTA_BUDGET = 500;
    /**
     * Entries stored under any other epoch are rebuilt from a baseline.
     */
    static final String EPOCH = "automatic-v2";

    interface Source {
        Timestamp latest(String path, String field) throws Exception;
        List<SyncDocument> baseline(SyncQuery query) throws Exception;
        List<SyncDocument> changes(String path, String field, Timestamp exclusive, int limit) throws Exception;
    }

    /** Field whose newest value is the refresh watermark. */
    static String field(String path) {
        if (path.equals("businesses")) return "updatedAt";
        String[] parts = path.split("/");
        // Only businesses/<id>/<collection> is tracked: businesses/b1/hauls uses updatedAt, while
        // businesses/b1/hauls/x or an unlisted collection gives null, which run rejects.
        if (parts.length != 3 || !parts[0].equals("businesses")) return null;
        switch (parts[2]) {
            case "priceChanges": return "syncedAt";
            case "weighingRounds": case "cashEntries": case "payments":
            case "paymentEntries": return "recordedAt";
            case "auditEvents": return "createdAt";
            case "cashClients": return "enabledAt";
            case "hauls": case "transactions": case "paymentBalances": case "cashPermissions":
            case "shortcutPermissions":
                return "updatedAt";
            default: return null;
        }
    }

    /** Immutable audit collection whose creation time is the destructive-edit cursor. */
    static String auditPath(String path) {
        String[] parts = path.split("/");
        // For example, businesses/b1/payments reads its deletions from businesses/b1/auditEvents.
        if (parts.length == 3 && (parts[2].equals("transactions") || parts[2].equals("payments")))
            return "businesses/" + parts[1] + "/auditEvents";
        return null;
    }

    static SyncStore.Entry run(SyncQuery query, SyncStore.Entry current, Source source, long now) throws Exception {
        // The budget is half the cached rows, clamped to 12..500: no entry gives 12, 100 rows give
        // 50, 2000 rows give 500.
        int adaptive = current == null ? 0 : current.rows.size() / 2;
        return run(query, current, source, now, Math.max(12, Math.min(DELTA_BUDGET, adaptive)));
    }

    static SyncStore.Entry run(SyncQuery query, SyncStore.Entry current, Source source,
                               long now, int budget) throws Exception {
        String field = field(query.path), audit = auditPath(query.path);
        if (field == null) throw new IllegalArgumentException("Untracked collection");
        Cursor cursor = current == null ? null : Cursor.decode(current.token);
        // A clock earlier than the baseline time also forces a baseline, so a clock that moved
        // back can't stretch the 24-hour limit.
        if (current == null || !EPOCH.equals(current.epoch) || cursor == null
                || now < cursor.baselineAt || now - cursor.baselineAt >= BASELINE_MAX_AGE) {
            return baseline(query, source, now, field, audit);
        }
        if (budget < 1 || budget > DELTA_BUDGET) throw new IllegalArgumentException("Invalid delta budget");
        // One row past the budget is requested to detect overflow: with budget 12, getting 13 rows
        // triggers a baseline.
        List<SyncDocument> changes = source.changes(query.path, field, current.stamp, budget + 1);
        if (changes.size() > budget) return baseline(query, source, now, field, audit);
        List<SyncDocument> deletionEvents = audit == null ? Collections.emptyList()
                : source.changes(audit, "createdAt", cursor.audit, budget + 1);
        if (deletionEvents.size() > budget) return baseline(query, source, now, field, audit);
        Set<String> changed = new LinkedHashSet<>();
        Map<String, SyncDocument> currentRows = new HashMap<>();
        Timestamp stamp = current.stamp, auditStamp = cursor.audit;
        for (SyncDocument row : changes) {
            changed.add(row.getId());
            currentRows.put(row.getId(), row);
            // The watermark advances to the newest tracked value; max throws if a row lacks that
            // field, failing the refresh instead of saving a partial cursor.
            stamp = max(stamp, row.getTimestamp(field));
        }
        for (SyncDocument event : deletionEvents) {
            auditStamp = max(auditStamp, event.getTimestamp("createdAt"));
            String type = event.getString("eventType");
            // A deletion marks the receipt changed with no replacement, so the reconciler drops it
            // even if it also came back in changes; other event types only advance the audit
            // watermark.
            if ("receipt_deleted".equals(type) || "weigh1_cancelled".equals(type)) {
                String receiptId = event.getString("receiptId");
                if (receiptId == null || receiptId.isEmpty()) {
                    throw new IllegalStateException("Audit penghapusan tidak lengkap.");
                }
                changed.add(receiptId);
                currentRows.remove(receiptId);
            }
        }
        List<SyncDocument> reconciled = SyncReconciler.apply(query, current.rows, changed, currentRows);
        if (reconciled == null) return baseline(query, source, now, field, audit);
        // baselineAt is carried over, so the 24-hour limit runs from the last full baseline, not
        // from this delta.
        return new SyncStore.Entry(EPOCH, new Cursor(auditStamp, cursor.baselineAt).encode(), stamp, reconciled);
    }

    private static SyncStore.Entry baseline(SyncQuery query, Source source, long now,
                                            String field, String auditPath) throws Exception {
        // Both watermarks come from Source.latest and are read before the rows; the rows' own
        // timestamps are not consulted.
        Timestamp stamp = source.latest(query.path, field);
        Timestamp audit = auditPath == null ? ZERO : source.latest(auditPath, "createdAt");
        List<SyncDocument> rows = source.baseline(query);
        return new SyncStore.Entry(EPOCH, new Cursor(audit, now).encode(), stamp, rows);
    }

    private static Timestamp max(Timestamp left, Timestamp right) {
        if (right == null) throw new IllegalStateException("Waktu perubahan server tidak lengkap.");
        // Ties keep the left value.
        return left.compareTo(right) >= 0 ? left : right;
    }

    static final class Cursor {
        final Timestamp audit;
        final long baselineAt;
        Cursor(Timestamp audit, long baselineAt) { this.audit = audit; this.baselineAt = baselineAt; }
        /**
         * For example, audit 12 s and 500 ns with baselineAt 9000 encodes as 12:500:9000.
         */
        String encode() { return audit.getSeconds() + ":" + audit.getNanoseconds() + ":" + baselineAt; }
        static Cursor decode(String value) {
            try {
                String[] parts = value.split(":");
                if (parts.length != 3) return null;
                // A wrong part count or an unparsable number yields null, and run then takes a
                // baseline.
                return new Cursor(new Timestamp(Long.parseLong(parts[0]), Integer.parseInt(parts[1])),
                        Long.parseLong(parts[2]));
            } catch (RuntimeException error) { return null; }
        }
    }

    private SyncRefresh() { }
}
