/*
 * Merges a cached query result with the rows changed since the last refresh, giving SyncRefresh
 * the new row list, or null when a full baseline is needed.
 */
package id.valvaria.sync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Applies an authoritative minimal delta without treating absence alone as deletion. */
final class SyncReconciler {
    static List<SyncDocument> apply(SyncQuery query, List<SyncDocument> cached,
                                    Set<String> changedIds, Map<String, SyncDocument> current) {
        Map<String, SyncDocument> merged = new LinkedHashMap<>();
        // Rows keep their cached order; a changed id is removed and re-added, so it moves to the
        // end.
        for (SyncDocument row : cached) merged.put(row.getId(), row);
        for (String id : changedIds) {
            SyncDocument old = merged.get(id);
            SyncDocument replacement = current.get(id);
            // At the query's maximum, losing or reordering a cached row could pull in an uncached
            // row beyond the cap, so the merge returns null.
            if (query.maximum > 0
                    && cached.size() >= query.maximum
                    && old != null && (replacement == null
                    || !query.matches(replacement)
                    || query.compareRows(old, replacement) != 0)) return null;
            merged.remove(id);
            if (replacement != null && query.matches(replacement)) merged.put(id, replacement);
        }
        return query.select(merged.values());
    }
}
