/*
 * Sends the device's current Firebase Cloud Messaging token to the registration service as a
 * WorkManager job and records the outcome in the preferences from PushRegistration.prefs. The uid
 * and business id are read from those preferences once at the start. The PushRegistration.matches
 * check is repeated after each slow step, so a result or status is written only while that check
 * still passes. Failures split into permanent ones, which end the job, and the rest, which ask
 * WorkManager to retry. Each path leaves a user-facing status string.
 */
package id.valvaria.pemilik;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import id.valvaria.chat.ChatNotifications;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Registers the latest FCM token for the signed-in account.
 */
public final class PushRegistrationWorker extends Worker {
  public PushRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
    super(context, parameters);
  }

  @NonNull @Override public Result doWork() {
    Context context = getApplicationContext();
    SharedPreferences prefs = PushRegistration.prefs(context);
    String uid = prefs.getString("uid", "");
    String businessId = prefs.getString("businessId", "");
    // When the check fails there is nothing to register, so the job reports success rather than
    // asking for a retry.
    if (!PushRegistration.matches(context, uid, businessId)) return Result.success();
    try {
      // Tasks.await blocks this worker thread for up to 20 seconds. A timeout throws
      // TimeoutException and a failed task throws ExecutionException; both are handled by the
      // catch below.
      String token = Tasks.await(FirebaseMessaging.getInstance().getToken(),
          20, TimeUnit.SECONDS);
      // Checked again because the work may have been cancelled, or the stored account may have
      // changed, during the token wait.
      if (isStopped() || !PushRegistration.matches(context, uid, businessId)) return Result.success();
      boolean enabled = ChatNotifications.enabled(context);
      long appCode = AppUpdates.currentCode(context);
      String appVersion = AppUpdates.currentName(context);
      Map<String, Object> body = new HashMap<>();
      body.put("installationId", PushRegistration.installationId(context));
      body.put("businessId", businessId);
      body.put("token", token);
      body.put("enabled", enabled);
      body.put("appVersion", appVersion);
      Map<String, Object> reply = PushRegistration.call(
          "/v1/devices/register", body, uid);
      // Only an explicit true in the reply counts. A missing or false value becomes an
      // IOException, which the catch treats as retryable because it is not a CloudHttp.Failure.
      if (!Boolean.TRUE.equals(reply.get("registered"))) {
        throw new IOException("Pendaftaran belum dikonfirmasi layanan.");
      }
      if (!isStopped() && PushRegistration.matches(context, uid, businessId)) {
        // commit writes synchronously, so the registration record is stored before the worker
        // returns success.
        prefs.edit()
            .putLong("registeredAt", System.currentTimeMillis())
            .putString("registeredBackend", PushRegistration.BACKEND)
            .putLong("registeredAppVersionCode", appCode)
            .putString("registeredAppVersion", appVersion)
            .putBoolean("registeredEnabled", enabled)
            .putString("status", enabled
                ? "Terhubung untuk akun ini."
                : "Terhubung. Aktifkan izin notifikasi untuk menerima bunyi.")
            .commit();
      }
      return Result.success();
    } catch (Exception e) {
      // Tasks.await wraps the real failure in ExecutionException, so the wrapped cause is what
      // gets classified.
      Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
      boolean localMisconfiguration = cause instanceof CloudServices.NotConfigured;
      // Parsed as localMisconfiguration || (Failure && !retryable). A retryable CloudHttp.Failure,
      // a timeout or any other exception therefore leads to Result.retry.
      boolean permanentFailure = localMisconfiguration
          || cause instanceof CloudHttp.Failure
              && !((CloudHttp.Failure) cause).retryable();
      if (PushRegistration.matches(context, uid, businessId)) prefs.edit()
          .putString("status", permanentFailure
              ? localMisconfiguration
                  ? cause.getMessage()
                  : "Belum terhubung. Periksa pengaturan layanan notifikasi dan akses akun, lalu coba lagi."
              : "Koneksi notifikasi tertunda. Akan dicoba lagi saat internet tersedia.")
          .apply();
      // Restores the thread's interrupt flag, which was cleared when InterruptedException was
      // thrown.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      return permanentFailure ? Result.failure() : Result.retry();
    }
  }
}
