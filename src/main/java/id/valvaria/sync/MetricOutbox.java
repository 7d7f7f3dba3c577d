/*
 * Aggregates per-hour read counts and writes the current hour's changed module tables to a JSON
 * file per session and hour. Flush later uploads those files in name order through the sender. A
 * process-wide flag keeps flushes from overlapping. Rows accepted for this session are remembered,
 * so record skips tables that have not changed since their last accepted upload. Files and upload
 * state in shared preferences are both scoped by a prefix derived from uid and business, and
 * failed runs push the next attempt out with capped exponential backoff.
 */
package id.valvaria.sync;

import android.content.Context;
import android.content.SharedPreferences;

import id.valvaria.chat.ChatApi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MetricOutbox {
  /**
   * Static, so it is one flag for every instance in the process: the compareAndSet in flush claims
   * it, and the finally block releases it even on early return.
   */
  private static final AtomicBoolean SENDING = new AtomicBoolean();
  /**
   * The session is random per instance, so each instance writes its own files, and acknowledged
   * only tracks rows from this session.
   */
  final String uid, business, session = UUID.randomUUID().toString();
  private final Supplier<String> principal;
  final ReadBuckets counters;
  private final String version, platform, device, prefix;
  private final File dir;
  private final SharedPreferences state;
  private final LongSupplier clock;
  private final DoubleSupplier random;
  /**
   * Maps "hour/module" to the counts JSON string last accepted by the server; record prunes it to
   * the last 48 hours.
   */
  private final Map<String, String> acknowledged = new HashMap<>();
  private final Sender sender;
  /**
   * The returned object must carry accepted=true, otherwise flush treats the batch as not
   * delivered.
   */
  interface Sender { JSONObject send(JSONObject body) throws Exception; }

  MetricOutbox(Context context, String uid, String business, String platform, String device) throws Exception {
    this(context, uid, business, platform, device,
        body -> ChatApi.call("/v1/telemetry/reads", uid, body),
        System::currentTimeMillis, Math::random, ChatApi::uid);
  }
  /**
   * Lets callers inject the sender, clock, random source and principal; the other constructor
   * wires the network call, wall clock, Math.random and ChatApi::uid.
   */
  MetricOutbox(Context context, String uid, String business, String platform, String device, Sender sender,
               LongSupplier clock, DoubleSupplier random, Supplier<String> principal) throws Exception {
    this.sender = sender;
    this.clock = clock;
    this.random = random;
    this.principal = principal;
    counters = new ReadBuckets(clock);
    this.uid = uid;
    this.business = business;
    this.platform = platform;
    this.device = device;
    version = "0.2.63.1";
    // Name-based, so the same uid and business give the same prefix on every launch; the newline
    // keeps uid "ab" with business "c" distinct from "a" with "bc".
    prefix = UUID.nameUUIDFromBytes((uid + "\n" + business).getBytes(StandardCharsets.UTF_8)) + "_";
    dir = new File(context.getNoBackupFilesDir(), "metric-outbox");
    // A missing, uncreatable directory fails construction instead of failing later writes.
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Telemetry storage unavailable");
    state = context.getSharedPreferences("metric-upload", Context.MODE_PRIVATE);
  }

  /**
   * Adds the count, then rewrites this session's file for the current hour with every table of
   * that hour whose totals differ from the accepted snapshot.
   */
  synchronized void record(String path, String fingerprint, long count) throws Exception {
    counters.add(path, fingerprint, count);
    // Hours since the epoch; for example 7_200_000 ms gives hour 2.
    var hour = clock.getAsLong() / 3_600_000L;
    // The text before '/' is the hour; at hour 100, keys for hour 52 and older are dropped and
    // hour 53 is kept.
    acknowledged.keySet().removeIf(key -> Long.parseLong(key.substring(0, key.indexOf('/'))) < hour - 47);
    var rows = new JSONArray();
    var tables = counters.copy().get(hour);
    // Null if the clock has moved into an hour with no counts since the add above.
    if (tables == null) return;
    for (var table : tables.entrySet()) {
      var snapshot = new JSONObject(table.getValue());
      if (snapshot.toString().equals(acknowledged.get(hour + "/" + table.getKey()))) continue;
      rows.put(new JSONObject().put("hour", hour).put("module", table.getKey()).put("counts", snapshot));
    }
    // When nothing changed, any file already written for this hour is left as it is.
    if (rows.length() == 0) return;
    var body = new JSONObject().put("version", version).put("session", session)
        .put("device", device).put("platform", platform).put("rows", rows);
    // Omitted when empty; flush reads a missing businessId as "", so it still matches an empty
    // business.
    if (!business.isEmpty()) body.put("businessId", business);
    TelemetryFiles.write(new File(dir, prefix + session + "-" + hour + ".json"), body.toString());
  }

  // Uploads at most four batches per run; failures back off exponentially with jitter.
  void flush() throws Exception {
    var now = clock.getAsLong();
    var nextAt = state.getLong(prefix + "next", 0L);
    // Skips when the signed-in principal is no longer uid, when the next attempt is due within six
    // hours, or when another flush holds the flag; a nextAt more than six hours ahead does not
    // block.
    if (!uid.equals(principal.get()) || (nextAt > now && nextAt - now <= 6L * 3_600_000L) || !SENDING.compareAndSet(false, true)) return;
    try {
      var names = dir.listFiles((folder, name) -> name.startsWith(prefix) && (name.endsWith(".json") || name.endsWith(".json.bak")));
      // listFiles returns null when the directory cannot be listed.
      if (names == null) return;
      var ordered = new TreeSet<String>();
      // Stripping ".bak" merges a file and its backup into one entry; the TreeSet then processes
      // them sorted by name.
      for (var item : names) ordered.add(item.getName().replaceFirst("\\.bak$", ""));
      // Counts batches sent in this run across all files, enforcing the four-batch cap.
      var cohort = 0;
      var backoff = false;
      var stopped = false;
      for (var visible : ordered) {
        var file = new File(dir, visible);
        List<JSONObject> batches;
        try {
          var object = new JSONObject(TelemetryFiles.read(file));
          // A scope mismatch is handled like unreadable JSON: the file is renamed to .rejected and
          // never retried.
          if (!business.equals(object.optString("businessId", ""))) throw new JSONException("Telemetry scope mismatch");
          batches = TelemetryFiles.batches(object, now / 3_600_000L);
        } catch (JSONException ignored) {
          synchronized (TelemetryFiles.LOCK) {
            file.renameTo(new File(dir, visible + ".rejected"));
          }
          continue;
        }
        for (var batch : batches) {
          // A fifth batch is left for the next run, which is scheduled 15 minutes out.
          if (cohort >= 4) {
            backoff = true;
            break;
          }
          // Rechecked before every send; returning here leaves the stored schedule unchanged.
          if (!uid.equals(principal.get())) return;
          cohort++;
          try {
            // A response that does not accept the batch becomes an exception, so the outer catch
            // applies backoff.
            if (!sender.send(batch).optBoolean("accepted")) throw new IOException("Telemetry pending");
          } catch (ChatApi.HttpFailure error) {
            // 404 defers the next run by six hours without touching the failure count.
            if (error.status == 404) {
              state.edit().putLong(prefix + "next", now + 6L * 3_600_000L).commit();
              return;
            }
            // Only 400 and 413 reject the file and end the run; any other HTTP status goes to the
            // backoff path.
            if (error.status != 400 && error.status != 413) throw error;
            synchronized (TelemetryFiles.LOCK) {
              file.renameTo(new File(dir, visible + ".rejected"));
            }
            stopped = true;
            break;
          }
          // Uses the same lock as record, so a record call cannot rewrite the file between
          // acknowledging and the rows update.
          synchronized (this) {
            if (session.equals(batch.getString("session"))) {
              var rows = batch.getJSONArray("rows");
              for (var index = 0; index < rows.length(); index++) {
                var row = rows.getJSONObject(index);
                acknowledged.put(row.getLong("hour") + "/" + row.getString("module"), row.getJSONObject("counts").toString());
              }
            }
            TelemetryFiles.acknowledgeRows(file, batch);
          }
        }
        synchronized (this) {
          if (file.exists()) {
            var current = TelemetryFiles.read(file);
            if (new JSONObject(current).getJSONArray("rows").length() == 0) TelemetryFiles.acknowledge(file, current);
          }
        }
        if (backoff || stopped) break;
      }
      // Success resets failures; the next run is 15 minutes out if batches remain, otherwise six
      // hours.
      state.edit().putInt(prefix + "failures", 0)
          .putLong(prefix + "next", now + (backoff ? 15L * 60_000L : 6L * 3_600_000L)).commit();
    } catch (Exception error) {
      var failures = Math.min(8, state.getInt(prefix + "failures", 0) + 1);
      // Doubles from 15 minutes and is capped at five hours: failures 1 gives 15 min, 3 gives 60
      // min, 6 gives 480 min, capped to 300.
      var base = Math.min(5L * 3_600_000L, 15L * 60_000L * (1L << Math.min(5, failures - 1)));
      // Jitter scales the delay by 0.8 to 1.2; for example, random 0.5 keeps base unchanged.
      var delay = (long) (base * (0.8 + random.getAsDouble() * 0.4));
      state.edit().putInt(prefix + "failures", failures).putLong(prefix + "next", now + delay).commit();
      throw error;
    } finally {
      SENDING.set(false);
    }
  }
}
