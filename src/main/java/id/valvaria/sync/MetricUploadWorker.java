/*
 * Runs telemetry upload as a WorkManager job: each run initializes SyncReadMetrics and flushes
 * pending data, then reports success whenever those calls return. Retry timing comes from the
 * outbox's own backoff, not from WorkManager. Scheduling uses one unique 15-minute periodic job
 * that needs a connected network, and KEEP leaves an existing schedule untouched.
 */
package id.valvaria.sync;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class MetricUploadWorker extends Worker {
  public MetricUploadWorker(Context context, WorkerParameters params) { super(context, params); }
  @Override public Result doWork() {
    SyncReadMetrics.initialize(getApplicationContext());
    SyncReadMetrics.flushPending();
    return Result.success();
  }
  static void schedule(Context context) {
    try {
      var request = new PeriodicWorkRequest.Builder(MetricUploadWorker.class, 15, TimeUnit.MINUTES)
          .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
          .build();
      WorkManager.getInstance(context).enqueueUniquePeriodicWork("valvaria-read-telemetry",
          ExistingPeriodicWorkPolicy.KEEP, request);
    } catch (RuntimeException error) {
      SyncReadMetrics.add("telemetrySchedulerErrors", 1);
    }
  }
}
