/*
 * Holds bounded in-memory read statistics: counts keyed by hour, module and field, plus a per-hour
 * record of recently seen read hashes used to flag repeats. Module maps a path to a known module
 * name or "other". Add prunes hours outside a 48-hour window when a new hour first appears, and
 * copy gives callers a deep snapshot. Every instance method is synchronized on the instance.
 */
package id.valvaria.sync;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Bounded in-memory aggregates and read identity for one process/outbox. */
final class ReadBuckets {
  private static final Set<String> MODULES = new HashSet<>(Arrays.asList(
      "businesses", "ownerProfiles", "deviceBindings", "deviceSlots",
      "transactions", "payments", "paymentEntries", "paymentBalances",
      "cashEntries", "cashClients", "cashPermissions",
      "shortcutPermissions", "hauls", "weighingRounds", "auditEvents",
      "priceChanges", "pairingRequests", "appConfig", "inboxUpdates",
      "inboxCompleted"));

  private final LongSupplier clock;
  private final Map<Long, Map<String, Map<String, Long>>> hours = new TreeMap<>();
  private final LinkedHashSet<Long> seen = new LinkedHashSet<>();
  private final long seed = UUID.randomUUID().getLeastSignificantBits();
  private long seenHour = -1;

  ReadBuckets(LongSupplier clock) { this.clock = clock; }

  static String module(String path) {
    if (path == null) return "other";
    var segments = path.split("/", 4);
    // For example, "businesses/b1/hauls/x" gives "hauls", "payments/p1" gives "payments", and
    // "businesses/b1" has only two segments, so it gives "businesses".
    var module = segments.length > 2 && "businesses".equals(segments[0]) ? segments[2] : segments[0];
    return MODULES.contains(module) ? module : "other";
  }

  synchronized void add(String path, String field, long count) {
    var hour = clock.getAsLong() / 3_600_000L;
    // Pruning runs only when a new hour key appears, removing hours more than 47 back and any
    // later hours left over from a clock that moved backwards.
    if (!hours.containsKey(hour)) hours.keySet().removeIf(key -> key < hour - 47 || key > hour);
    var module = hours.computeIfAbsent(hour, ignored -> new TreeMap<>())
        .computeIfAbsent(module(path), ignored -> new TreeMap<>());
    module.put(field, module.getOrDefault(field, 0L) + count);
  }

  synchronized boolean repeated(String path, String id) {
    var hour = clock.getAsLong() / 3_600_000L;
    // Repeats are only detected within one clock hour; the set empties when the hour changes.
    if (hour != seenHour) {
      seenHour = hour;
      seen.clear();
    }
    // The per-instance random seed makes the hashes differ between processes; each character is
    // folded in by XOR and multiplication by a 64-bit prime.
    var hash = seed ^ path.hashCode();
    for (var index = 0; index < id.length(); index++) {
      hash = (hash ^ id.charAt(index)) * 1_099_511_628_211L;
    }
    // Removing and re-adding moves the hash to the end, so the eviction below drops the least
    // recently seen of the 4,096 kept.
    var repeated = seen.remove(hash);
    seen.add(hash);
    if (seen.size() > 4_096) seen.remove(seen.iterator().next());
    return repeated;
  }

  synchronized Map<Long, Map<String, Map<String, Long>>> copy() {
    Map<Long, Map<String, Map<String, Long>>> result = new TreeMap<>();
    hours.forEach((hour, tables) -> {
      Map<String, Map<String, Long>> row = new TreeMap<>();
      tables.forEach((table, fields) -> row.put(table, new TreeMap<>(fields)));
      result.put(hour, row);
    });
    return result;
  }

  synchronized void clear() {
    hours.clear();
    seen.clear();
  }
}
