/*
 * Checks a remote manifest for a newer build of this app, records the result, and offers it
 * through a notification. Background checks run through WorkManager with UpdateCheckWorker. fetch
 * reads the manifest, remember stores or clears the offer in the "updates" preferences, and offer
 * posts the notification. A downloaded APK is kept at the path from apk, keyed by version code.
 * verify must pass before that file is used: it checks size, SHA-256, package name, version code,
 * signer set and minimum SDK against the manifest and the installed package.
 */
package id.valvaria.pemilik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class AppUpdates {
    /**
     * Unique work name shared by the daily periodic check and, with a "-now" suffix, the one-off
     * catch-up check; cancel clears both names plus DOWNLOAD_WORK.
     */
    static final String CHECK_WORK = "bos-sawit-update-check";
    static final String DOWNLOAD_WORK = "bos-sawit-update-download";
    static final String CHANNEL = "app_updates_v1";

    private AppUpdates() {}

    /**
     * Holds lastCheck, availableCode and availableName; every read and write in this class goes
     * through this one private file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * lastCheck is written on every call, even for a null manifest, so schedule's six-hour
     * catch-up test counts failed-to-parse checks too. Example: with 41 installed, a manifest code
     * of 42 is stored, but 41 clears the offer.
     */
    static void remember(Context context, UpdateManifest update) {
        SharedPreferences.Editor edit = preferences(context).edit()
                .putLong("lastCheck", System.currentTimeMillis());
        if (update != null && update.code > currentCode(context)) {
            edit.putLong("availableCode", update.code)
                    .putString("availableName", update.version);
        } else {
            edit.remove("availableCode").remove("availableName");
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            // Tag "app-update" and id 2 are the same pair offer posts with, so an offer that no
            // longer applies is removed from the shade.
            if (manager != null) manager.cancel("app-update", 2);
        }
        edit.apply();
    }

    /**
     * Compares against the installed code again, so a stored offer reads as empty once that
     * version, or a later one, is installed, even before remember clears it. Nothing stored gives
     * code 0.
     */
    static String availableName(Context context) {
        SharedPreferences prefs = preferences(context);
        long code = prefs.getLong("availableCode", 0);
        return code > currentCode(context)
                ? prefs.getString("availableName", "") : "";
    }

    /**
     * Looking up this app's own package is not expected to fail, so the checked exception is
     * rethrown unchecked.
     */
    static long currentCode(Context context) {
        try {
            return code(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static String currentName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * From API 28 the long version code includes the major bits; older platforms only expose the
     * int versionCode.
     */
    @SuppressWarnings("deprecation")
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Runs on CloudServices.IO after remote config loads. A config failure is rethrown so the
     * returned Task fails rather than completing with null. A null result means the manifest did
     * not parse; otherwise it is passed through from with the URL it was read from.
     */
    static Task<UpdateManifest> fetch() {
        return CloudServices.config().continueWith(CloudServices.IO, task -> {
            if (!task.isSuccessful()) throw task.getException();
            String url = CloudServices.address(
                    task.getResult(), "updateManifestUrl");
            UpdateManifest update = UpdateManifest.parse(
                    CloudHttp.json(url, null, null));
            return update == null ? null : update.from(url);
        });
    }

    /**
     * Does nothing without a signed-in user. KEEP leaves an already enqueued periodic check and
     * its 24-hour timing untouched, so calling this on every launch does not reset the schedule.
     */
    static void schedule(Context context) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager manager = WorkManager.getInstance(context);
        manager.enqueueUniquePeriodicWork(CHECK_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(
                        UpdateCheckWorker.class, 24, TimeUnit.HOURS)
                        .setConstraints(constraints).build());
        SharedPreferences prefs = preferences(context);
        // 6 * 60 * 60 * 1000 is 21,600,000 ms, six hours, and fits in int arithmetic. A missing
        // lastCheck defaults to 0, so the first call always enqueues a one-off check; KEEP stops
        // duplicates while one is still pending.
        if (System.currentTimeMillis()
                - prefs.getLong("lastCheck", 0) > 6 * 60 * 60 * 1000) {
            manager.enqueueUniqueWork(CHECK_WORK + "-now",
                    ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(UpdateCheckWorker.class)
                            .setConstraints(constraints).build());
        }
    }

    /**
     * Stops the periodic check, any pending one-off check and any download, each by its unique
     * work name.
     */
    static void cancel(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        manager.cancelUniqueWork(CHECK_WORK);
        manager.cancelUniqueWork(CHECK_WORK + "-now");
        manager.cancelUniqueWork(DOWNLOAD_WORK);
    }

    /**
     * The channel is registered on every call before any permission check, so it exists even when
     * nothing is shown. Its sound is cleared so update offers arrive silently.
     */
    @SuppressWarnings("deprecation")
    static void offer(Context context, UpdateManifest update) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Pembaruan aplikasi", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it, or with
        // notifications turned off for the app, the offer is skipped without error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!manager.areNotificationsEnabled()) return;
        // FLAG_UPDATE_CURRENT with the fixed request code 100 reuses one PendingIntent for
        // UpdateActivity instead of creating a new one per offer.
        PendingIntent open = PendingIntent.getActivity(context, 100,
                new Intent(context, UpdateActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setOnlyAlertOnce keeps repeated checks that repost the same tag and id from alerting
        // again.
        manager.notify("app-update", 2, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Ui.GREEN)
                .setContentTitle("Bos Sawit " + update.version + " tersedia")
                .setContentText("Ketuk untuk melihat dan mengunduh pembaruan.")
                .setContentIntent(open).setAutoCancel(true)
                .setOnlyAlertOnce(true).build());
    }

    /**
     * One file per version code under cacheDir/updates, e.g. code 42 gives bos-sawit-42.apk. The
     * directory is only named here, not created.
     */
    static File apk(Context context, long code) {
        return new File(new File(context.getCacheDir(), "updates"),
                "bos-sawit-" + code + ".apk");
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are never loaded whole.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending; the result is 64 lowercase
        // hex characters, and verify compares it case-sensitively with the manifest value.
        for (byte item : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * From API 28 this reads the APK's current signers from signingInfo, otherwise the legacy
     * signatures array. A null array yields an empty set, and using a set makes the comparison
     * ignore order.
     */
    @SuppressWarnings("deprecation")
    static Set<String> signers(PackageInfo info) {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            values = info.signingInfo.getApkContentsSigners();
        } else {
            values = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (values != null) {
            for (Signature value : values) {
                result.add(value.toCharsString());
            }
        }
        return result;
    }

    /**
     * Cheap checks run first: existence and exact byte size, then the hash. Only then is the
     * archive parsed. Each failure throws an IOException whose message is shown to the user.
     */
    @SuppressWarnings("deprecation")
    static void verify(Context context, File file, UpdateManifest update)
            throws Exception {
        if (!file.isFile() || file.length() != update.size
                || !sha256(file).equals(update.sha256)) {
            throw new IOException("Berkas pembaruan tidak utuh. Unduh kembali.");
        }
        // The flag has to match the branch signers takes on this API level, or the signing data it
        // reads would be absent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(
                file.getAbsolutePath(), flags);
        PackageInfo installed =
                manager.getPackageInfo(context.getPackageName(), flags);
        // The archive must be this app's package, carry exactly the manifest's version code, and
        // be newer than what is installed, so a stale or swapped file is refused.
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || code(archive) != update.code
                || update.code <= code(installed)) {
            throw new IOException("Paket atau versi pembaruan tidak sesuai.");
        }
        Set<String> installedSigners = signers(installed);
        // An empty installed set is rejected outright, so two empty sets never count as matching
        // signers.
        if (installedSigners.isEmpty()
                || !installedSigners.equals(signers(archive))) {
            throw new IOException(
                    "Tanda tangan pembaruan berbeda. Pemasangan dibatalkan.");
        }
        if (archive.applicationInfo != null
                && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Pembaruan ini memerlukan Android yang lebih baru.");
        }
    }
}
