/*
 * Removes duplicate source calls: a keyed map of FutureTasks lets repeated or concurrent calls
 * with the same key share one result. The first caller creates and stores the task, and every
 * caller then runs it and waits on get. Successes stay cached, up to 256 keys with the oldest
 * insertion evicted first; failures are removed so a later call retries. wrap decorates a
 * SyncRefresh.Source, sharing latest calls and, when asked, changes calls, while baseline passes
 * straight through.
 */
package id.valvaria.sync;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class SyncWindow {
    /**
     * Insertion order lets the first key returned by the iterator serve as the oldest entry when
     * the map passes 256.
     */
    private final java.util.Map<String, FutureTask<Object>> requests = new java.util.LinkedHashMap<>();
    private Object once(String scope, String key, Callable<Object> work) throws Exception {
        FutureTask<Object> task;
        synchronized (this) {
            task = requests.get(key);
            // Records a cache hit when a task already exists for the key and a miss otherwise.
            SyncReadMetrics.cache(scope, task != null);
            if (task == null) { task = new FutureTask<>(work); requests.put(key, task); if (requests.size() > 256) requests.remove(requests.keySet().iterator().next()); }
        }
        // Runs outside the lock; FutureTask.run does nothing if the task has already started, so a
        // second caller blocks in get while the first computes.
        task.run();
        try { return task.get(); }
        catch (ExecutionException error) {
            // Removes the key only if it still maps to this task, since it may have been evicted
            // and replaced by a newer task.
            synchronized (this) { if (requests.get(key) == task) requests.remove(key); }
            // Rethrows the work's own Exception unchanged; an Error or other Throwable is wrapped
            // in IllegalStateException.
            Throwable cause = error.getCause(); if (cause instanceof Exception) throw (Exception) cause;
            throw new IllegalStateException(cause);
        }
    }
    SyncRefresh.Source wrap(SyncRefresh.Source source) { return wrap(source, true); }
    SyncRefresh.Source wrap(SyncRefresh.Source source, boolean coalesceChanges) {
        return new SyncRefresh.Source() {
            @Override public com.google.firebase.Timestamp latest(String collection, String token) throws Exception {
                return (com.google.firebase.Timestamp) once(collection, "latest/" + collection + "/" + token, () -> source.latest(collection, token));
            }
            @Override public java.util.List<SyncDocument> baseline(SyncQuery query) throws Exception {
                return source.baseline(query);
            }
            @Override @SuppressWarnings("unchecked") public java.util.List<SyncDocument> changes(String collection, String token, com.google.firebase.Timestamp before, int limit) throws Exception {
                if (!coalesceChanges) return source.changes(collection, token, before, limit);
                // The key holds the timestamp as seconds:nanos and the limit; the shared result is
                // copied into an unmodifiable list because every caller with this key receives the
                // same list.
                return (java.util.List<SyncDocument>) once(collection, "delta/" + collection + "/" + token + "/" + before.getSeconds() + ":" + before.getNanoseconds() + "/" + limit,
                        () -> java.util.Collections.unmodifiableList(new java.util.ArrayList<>(source.changes(collection, token, before, limit))));
            }
        };
    }
}
