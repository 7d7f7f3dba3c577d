/*
 * Keeps this installation registered for push notifications for the signed-in owner and business.
 * bind stores the account in the "push" preferences, starts a daily periodic worker and asks
 * schedule for a one-time run, which is enqueued only while the stored account matches the
 * Firebase user and the registration is due or forced. call performs authenticated requests to the
 * push service, and unregister and clearLocal cancel both work names and clear the stored account.
 */
package id.valvaria.pemilik;

import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import id.valvaria.chat.ChatNotifications;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class PushRegistration {
    static final String WORK = "owner-push-registration";
    static final String PERIODIC = "owner-push-renewal";
    static final String BACKEND = PushRegistrationPolicy.BACKEND;

    static SharedPreferences prefs(android.content.Context context) {
        return context.getSharedPreferences("push", android.content.Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two first calls cannot create two different IDs; commit persists the new ID
     * before it is returned.
     */
    static synchronized String installationId(android.content.Context context) {
        String value = prefs(context).getString("installationId", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs(context).edit().putString("installationId", value).commit();
        }
        return value;
    }

    static void bind(android.content.Context context, String uid, String bid) {
        SharedPreferences prefs = prefs(context);
        // A change of either user or business counts; resetting registeredAt to 0 makes
        // needsRegistration true so schedule enqueues a new registration.
        boolean changed = !uid.equals(prefs.getString("uid", ""))
                || !bid.equals(prefs.getString("businessId", ""));
        if (changed) {
            // Account changed: clear visible alerts and reset the registration.
            ReceiptNotifications.clearVisible(context);
            prefs.edit().putString("uid", uid).putString("businessId", bid)
                    .putLong("registeredAt", 0).putString("status", "Menyiapkan notifikasi…").commit();
        }
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                PushRegistrationWorker.class, 24, java.util.concurrent.TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves an existing periodic schedule in place, so calling bind repeatedly does not
        // restart the 24-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP, periodic);
        schedule(context, false);
    }

    static boolean matches(android.content.Context context, String uid, String businessId) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return firebaseUser != null && firebaseUser.getUid().equals(uid)
                && uid.equals(prefs(context).getString("uid", ""))
                && businessId.equals(prefs(context).getString("businessId", ""));
    }

    static void schedule(android.content.Context context, boolean force) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", "");
        String businessId = prefs.getString("businessId", "");
        // Nothing is scheduled unless the stored account still belongs to the current Firebase
        // user.
        if (!matches(context, uid, businessId)) return;
        boolean enabled = ChatNotifications.enabled(context);
        if (!force && !needsRegistration(prefs, enabled,
                System.currentTimeMillis(), AppUpdates.currentCode(context))) return;
        // Runs only with network, retrying with exponential backoff starting at 30 seconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushRegistrationWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
                .build();
        // Forced requests replace pending work; otherwise existing work is kept.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK,
                force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    static boolean needsRegistration(SharedPreferences prefs, boolean enabled, long now,
            long appVersionCode) {
        return PushRegistrationPolicy.needsRegistration(
                prefs.getString("registeredBackend", ""),
                prefs.getLong("registeredAt", 0),
                prefs.getBoolean("registeredEnabled", false),
                prefs.getLong("registeredAppVersionCode", 0),
                enabled, now, appVersionCode);
    }

    /**
     * Blocks on Tasks.await for up to 10 seconds per step, so it must run off the main thread; the
     * user is checked again after the waits so a sign-out or account switch meanwhile ends in a
     * 401 failure.
     */
    static java.util.Map<String, Object> call(String endpoint,
            java.util.Map<String, Object> body, String uid) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || !user.getUid().equals(uid)) throw new CloudHttp.Failure(401);
        String base = CloudServices.address(Tasks.await(CloudServices.config(), 10, TimeUnit.SECONDS), "pushBaseUrl");
        GetTokenResult token = Tasks.await(user.getIdToken(false), 10, TimeUnit.SECONDS);
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        if (current == null || !current.getUid().equals(uid)) throw new CloudHttp.Failure(401);
        return CloudHttp.json(base + endpoint, token.getToken(), body);
    }

    static Task<java.util.Map<String, Object>> unregister(android.content.Context context) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("installationId", installationId(context));
        // The uid and installation ID are read before clearLocal removes them, so the background
        // request still names this account.
        String uid = prefs(context).getString("uid", "");
        Task<java.util.Map<String, Object>> request =
                Tasks.call(CloudServices.IO, () -> call("/v1/devices/unregister", body, uid));
        clearLocal(context);
        return request;
    }

    /**
     * Setting registeredAt to 0 makes a later registration due as soon as an account is bound
     * again.
     */
    static void clearLocal(android.content.Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK);
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
        prefs(context).edit().remove("uid").remove("businessId").putLong("registeredAt", 0)
                .putString("status", "Masuk untuk menerima notifikasi.").commit();
        ReceiptNotifications.clearVisible(context);
    }

    static String status(android.content.Context context) {
        return prefs(context).getString("status", "Notifikasi belum didaftarkan. Masuk, lalu ketuk Hubungkan notifikasi.");
    }

    private PushRegistration() { }
}
