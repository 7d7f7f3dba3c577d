/*
 * Background check that fetches the update manifest while a user is signed in, remembers it and
 * offers it when its code is higher than the installed one. Nothing is fetched while signed out,
 * and the result is discarded if the work stopped or the signed-in user changed during the wait.
 */
package id.valvaria.pemilik;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.TimeUnit;

/** Background check for a newer published release while a user is signed in. */
public final class UpdateCheckWorker extends Worker {
    public UpdateCheckWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override public Result doWork() {
        Context app = getApplicationContext();
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return Result.success();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        try {
            // Waits at most 30 seconds, and a timeout throws into the catch.
            UpdateManifest remote = Tasks.await(AppUpdates.fetch(), 30, TimeUnit.SECONDS);
            if (isStopped() || FirebaseAuth.getInstance().getCurrentUser() == null
                    || !uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                return Result.success();
            }
            AppUpdates.remember(app, remote);
            if (remote != null && remote.code > AppUpdates.currentCode(app)) AppUpdates.offer(app, remote);
            return Result.success();
        } catch (Exception failed) {
            if (failed instanceof InterruptedException) Thread.currentThread().interrupt();
            // The run attempt count starts at 0, so the first two runs retry and the third fails.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        }
    }
}
