/*
 * Caches asynchronous loads by string key, so concurrent requests share one future and a failed
 * refresh keeps the last good value. Entries sit in an access-ordered map, and completed ones
 * beyond the limit are evicted least recently used first. Every public method synchronizes on the
 * instance, and load callbacks take the same lock before changing the map.
 */
package id.valvaria.pemilik;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

final class SessionCache {
    /**
     * accessOrder true moves each key read by get to the tail, so iteration starts at the least
     * recently used entry.
     */
    private final LinkedHashMap<String, Entry<?>> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final int limit;

    SessionCache(int limit) {
        if (limit < 1) throw new IllegalArgumentException("limit");
        this.limit = limit;
    }

    synchronized <T> CompletableFuture<T> get(
            String key,
            boolean force,
            Supplier<CompletableFuture<T>> loader
    ) {
        Entry<?> current = entries.get(key);
        // A pending load is returned even when force is set; force only replaces an entry that has
        // completed.
        if (current != null && (!current.future.isDone() || !force)) return (CompletableFuture<T>) current.future;
        Entry<T> next = new Entry<>();
        // Registered before the loader runs, so callers arriving meanwhile join this future.
        entries.put(key, next);
        try {
            loader.get().whenComplete((value, error) -> {
                synchronized (this) {
                    // The map is changed only if this entry is still current; after an
                    // invalidation or a newer load, the map is left alone but this future still
                    // completes for its callers.
                    if (entries.get(key) == next) {
                        if (error != null) {
                            // On failure, a previous successful entry is put back; otherwise the
                            // key is removed so that the next get retries.
                            if (current != null && !current.future.isCompletedExceptionally()) entries.put(key, current);
                            else entries.remove(key);
                        } else {
                            // Set only on success, so loadedAt reads 0 for a pending or failed
                            // load.
                            next.loadedAt = System.currentTimeMillis();
                        }
                    }
                    if (error == null) next.future.complete(value);
                    else next.future.completeExceptionally(error);
                    trim();
                }
            });
        } catch (RuntimeException error) {
            if (entries.get(key) == next) {
                if (current != null && !current.future.isCompletedExceptionally()) entries.put(key, current);
                else entries.remove(key);
            }
            next.future.completeExceptionally(error);
        }
        return next.future;
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T peek(String key) {
        Entry<?> current = entries.get(key);
        // null covers absent, pending, failed and successfully-null entries alike.
        return current != null && current.future.isDone() && !current.future.isCompletedExceptionally()
                ? (T) current.future.getNow(null) : null;
    }

    synchronized long loadedAt(String key) {
        Entry<?> current = entries.get(key);
        return current == null ? 0 : current.loadedAt;
    }

    synchronized void invalidateKey(String key) {
        entries.remove(key);
    }

    synchronized void clear() {
        entries.clear();
    }

    synchronized void invalidatePrefix(String prefix) {
        entries.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Counts completed entries only, then removes completed ones from the least recently used end
     * until at most limit remain; pending loads are never evicted. For example, with limit 2 and
     * completed entries A, B, C in access order, A is removed.
     */
    private void trim() {
        int done = 0;
        for (Entry<?> entry : entries.values()) {
            if (entry.future.isDone()) done++;
        }
        Iterator<Entry<?>> iterator = entries.values().iterator();
        while (done > limit && iterator.hasNext()) {
            if (iterator.next().future.isDone()) {
                iterator.remove();
                done--;
            }
        }
    }

    private static final class Entry<T> {
        final CompletableFuture<T> future = new CompletableFuture<>();
        long loadedAt;
    }
}
