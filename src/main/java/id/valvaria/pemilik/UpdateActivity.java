/*
 * Screen that checks for a newer release, downloads it through WorkManager unique work, shows that
 * work's progress and hands the verified APK to the Android installer. check() fetches a manifest
 * and keeps it only when its code is higher than the installed one. download() enqueues a worker
 * for that manifest, and the observer attached in onStart tracks the unique work's WorkInfo list.
 * install() verifies the file on a background thread before launching the installer. The busy
 * flags and any active download gate every action, and render() derives all text and button states
 * from these fields, so each state change is followed by a render call.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateActivity extends Activity {
    private TextView status, release;
    private ProgressBar progress;
    private Button check, download, cancel, install;
    /**
     * checkMessage keeps the outcome of the last check and is the default status, while a
     * non-empty actionMessage overrides every other status text in render.
     */
    private String checkMessage = "Memeriksa pembaruan…", actionMessage = "";
    private UpdateManifest manifest;
    private WorkInfo downloadWork;
    /**
     * ID of the request currently being enqueued, so the observer can ignore work lists that do
     * not include it yet.
     */
    private UUID pendingRequest;
    /**
     * workLoaded stays false until the observer delivers a list, and the check, download and
     * install buttons stay disabled until then, so no action runs against unknown download state.
     */
    private boolean checking, verifying, enqueuing, cancelling, started, workLoaded;
    /**
     * A single thread runs APK verification one file at a time, off the UI thread.
     */
    private final ExecutorService verifier = Executors.newSingleThreadExecutor();
    private LiveData<List<WorkInfo>> work;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        UpdateActivity activity = this;
        LinearLayout card = Ui.card(Ui.settingsPage(this, "Pembaruan aplikasi", activity::finish));
        Ui.text(card, "Bos Sawit " + AppUpdates.currentName(this), 22, Ui.INK, true);
        Ui.gap(card, 8); Ui.text(card, "Aplikasi memeriksa pembaruan saat dibuka dan secara berkala. Unduhan dimulai setelah Anda memilihnya.", 14, Ui.MUTED, false);
        Ui.gap(card, 12);
        status = Ui.text(card, checkMessage, 14, Ui.INK, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        release = Ui.text(card, "", 14, Ui.MUTED, false);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setVisibility(View.GONE);
        card.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 12)));
        check = action(card, "Periksa sekarang", this::check);
        download = action(card, "Unduh pembaruan", this::download);
        cancel = action(card, "Batalkan unduhan", this::cancelDownload);
        install = action(card, "Pasang pembaruan", this::install);
        Ui.gap(card, 12);
        Ui.text(card, "Pemasangan memerlukan persetujuan Android. Unduhan dapat memakai kuota internet. Jika terputus atau dibatalkan, percobaan berikutnya mengunduh dari awal.", 12, Ui.MUTED, false);
        // Rendering first gives a consistent initial state, with buttons disabled because work is
        // not loaded yet, and the check then starts automatically.
        render(); check();
    }
    /**
     * The observer is attached only between onStart and onStop, and watchDownload refuses to
     * attach while started is false.
     */
    @Override protected void onStart() { super.onStart(); started = true; watchDownload(); }

    @Override protected void onStop() {
        started = false;
        // Detaching here stops UI updates while hidden, and onStart attaches again to fresh
        // LiveData.
        if (work != null) work.removeObserver(observer);
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (work != null) work.removeObserver(observer);
        // Abandons a queued or running verification, and any callback that still reaches the UI
        // thread returns early on isDestroyed.
        verifier.shutdownNow();
        super.onDestroy();
    }

    private Button action(LinearLayout parent, String label, Runnable click) {
        Button button = Ui.action(this, label, false, click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 10); parent.addView(button, p); return button;
    }

    private final Observer<List<WorkInfo>> observer = list -> {
        // observeForever ignores the lifecycle, so callbacks can arrive after destruction.
        if (isDestroyed()) return;
        workLoaded = true;
        if (pendingRequest != null) {
            boolean found = false;
            // Looks for the request's ID in the latest snapshot of the unique work.
            if (list != null) for (WorkInfo item : list) if (item.getId().equals(pendingRequest)) { found = true; break; }
            // Skip snapshots that do not yet contain the request being enqueued.
            if (!found && enqueuing) return;
            // Once the request appears, or enqueueing has ended, later snapshots are processed
            // normally.
            pendingRequest = null;
        }
        // Seeing the list means the enqueue took effect, so enqueuing is cleared here as well as
        // in the enqueue listener.
        downloadWork = UpdateDownloads.latest(list); enqueuing = false;
        // cancelling is cleared only after the tracked work reaches a finished state, so the
        // pending-cancel display lasts until WorkManager reports the end.
        if (!activeDownload()) cancelling = false;
        render();
    };

    /**
     * True while the work is in any non-terminal state, such as enqueued, blocked or running.
     */
    private boolean activeDownload() { return downloadWork != null && !downloadWork.getState().isFinished(); }
    private boolean busy() { return checking || verifying || enqueuing || cancelling || activeDownload(); }

    private void check() {
        // Prevents overlapping fetches and checks while a download or verification is in progress.
        if (busy()) return;
        checking = true; actionMessage = ""; render();
        AppUpdates.fetch().addOnCompleteListener(task -> {
            if (isDestroyed()) return;
            checking = false;
            if (!task.isSuccessful()) {
                // A not-configured error's own message is shown as is, and any other failure gets
                // a generic hint.
                checkMessage = task.getException() instanceof CloudServices.NotConfigured
                        ? task.getException().getMessage()
                        : "Belum dapat memeriksa pembaruan. Pastikan sudah masuk dan internet tersedia, lalu pilih Periksa sekarang.";
                manifest = null;
            } else {
                // The raw result is remembered before filtering, even when it is null or not
                // newer.
                manifest = task.getResult(); AppUpdates.remember(this, manifest);
                if (manifest == null) checkMessage = "Pengelola belum menerbitkan informasi pembaruan.";
                else if (manifest.code <= AppUpdates.currentCode(this)) { checkMessage = "Versi terpasang sudah terbaru."; manifest = null; }
                else checkMessage = "Versi " + manifest.version + " tersedia • "
                        + String.format(Locale.forLanguageTag("id-ID"), "%.1f", manifest.size / 1048576d) + " MB";
            }
            render();
        });
    }

    private void watchDownload() {
        if (!started || isDestroyed()) return;
        if (work != null) work.removeObserver(observer);
        // Uses the same unique name as download(). Removing the old observer first keeps exactly
        // one subscription.
        work = WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("bos-sawit-update-download");
        work.observeForever(observer);
    }

    private void download() {
        if (manifest == null || busy() || !workLoaded) return;
        Data input = new Data.Builder()
                .putLong("code", manifest.code)
                .putString("sha", manifest.sha256).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateDownloadWorker.class)
                .setInputData(input).addTag("update-code-" + manifest.code)
                .addTag("update-sha-" + manifest.sha256)
                .addTag("update-requested-" + System.currentTimeMillis())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // pendingRequest is set before enqueueing so that an observer snapshot arriving first can
        // be recognised as stale.
        enqueuing = true; actionMessage = ""; pendingRequest = request.getId(); render();
        Operation operation = WorkManager.getInstance(this).enqueueUniqueWork(
                "bos-sawit-update-download", ExistingWorkPolicy.KEEP, request);
        operation.getResult().addListener(() -> {
            if (isDestroyed()) return;
            // Clearing workLoaded disables the actions until the reattached observer delivers a
            // fresh list.
            try { operation.getResult().get(); enqueuing = false; pendingRequest = null; workLoaded = false; watchDownload(); }
            catch (Exception ignored) {
                enqueuing = false; pendingRequest = null;
                actionMessage = "Unduhan belum dapat dijadwalkan. Coba unduh lagi."; render();
            }
        }, this::runOnUiThread);
    }

    private void cancelDownload() {
        // Only an unfinished download can be cancelled, and only once.
        if (cancelling || !activeDownload()) return;
        cancelling = true; actionMessage = ""; render();
        Operation operation = WorkManager.getInstance(this).cancelWorkById(downloadWork.getId());
        operation.getResult().addListener(() -> {
            if (isDestroyed()) return;
            // On success cancelling stays true, and the observer clears it when the work reports a
            // finished state.
            try { operation.getResult().get(); watchDownload(); }
            catch (Exception ignored) { cancelling = false; actionMessage = "Belum dapat membatalkan. Coba lagi."; render(); }
        }, this::runOnUiThread);
    }

    private void render() {
        // Returns early if the views have not been created yet.
        if (check == null) return;
        // completedMatch is true whenever UpdateDownloads.matches accepts the tracked work for
        // this manifest, whatever its state, and the branches below check the state themselves.
        boolean active = activeDownload(), completedMatch = manifest != null && UpdateDownloads.matches(downloadWork, manifest);
        // ready means an APK file for this version code exists on disk.
        boolean ready = manifest != null && AppUpdates.apk(this, manifest.code).isFile();
        String message = checkMessage;
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        // The first matching case wins: checking, then a failed match, a cancelled match, and
        // finally a file ready while nothing is downloading.
        if (checking) message = "Memeriksa pembaruan…";
        else if (completedMatch && downloadWork.getState() == WorkInfo.State.FAILED) {
            String error = downloadWork.getOutputData().getString("error");
            message = (error == null ? "Unduhan belum berhasil." : error) + "\nPilih Coba unduh lagi atau Periksa sekarang.";
        }
        else if (completedMatch && downloadWork.getState() == WorkInfo.State.CANCELLED) message = "Unduhan dibatalkan. Pilih Coba unduh lagi untuk memulai dari awal.";
        else if (ready && !active) message = completedMatch && downloadWork.getState() == WorkInfo.State.SUCCEEDED
                ? "APK selesai diunduh dan telah diperiksa. Pilih Pasang pembaruan."
                : "Berkas unduhan tersedia. Pilih Pasang pembaruan untuk memeriksa dan memasangnya.";
        // Active work overrides the messages above with its phase and progress.
        if (active) {
            boolean running = downloadWork.getState() == WorkInfo.State.RUNNING;
            String phase = downloadWork.getProgress().getString("phase");
            // Clamped to 0..100, so a reported 130 shows as 100 and a missing value as 0.
            int percent = Math.max(0, Math.min(100, downloadWork.getProgress().getInt("percent", 0)));
            boolean downloading = running && "downloading".equals(phase);
            // The bar is determinate only while running in the "downloading" phase.
            progress.setIndeterminate(!downloading); progress.setProgress(percent);
            message = !running ? "Menunggu koneksi internet dan giliran unduhan…"
                    : "verifying".equals(phase) ? "Unduhan selesai. Memeriksa keutuhan dan tanda tangan APK…"
                    : downloading ? "Mengunduh pembaruan… " + percent + "%" : "Menyiapkan unduhan dan memeriksa informasi versi…";
        }
        // The later assignments win, giving the order enqueuing, cancelling, verifying, then any
        // action message.
        if (enqueuing) message = "Menyiapkan unduhan…";
        if (cancelling) message = "Membatalkan unduhan…";
        if (verifying) message = "Memeriksa APK sebelum pemasangan…";
        if (!actionMessage.isEmpty()) message = actionMessage;
        status.setText(message); release.setText(manifest == null ? "" : manifest.notes);
        check.setEnabled(!busy() && workLoaded);
        // The button offers a retry after this manifest's download failed or was cancelled, or a
        // re-download when a file already exists.
        download.setText(completedMatch && (downloadWork.getState() == WorkInfo.State.FAILED || downloadWork.getState() == WorkInfo.State.CANCELLED)
                ? "Coba unduh lagi" : ready ? "Unduh ulang" : "Unduh pembaruan");
        download.setEnabled(!busy() && workLoaded && manifest != null);
        install.setEnabled(!busy() && workLoaded && ready);
        // The button stays visible while a cancel is pending, even if the work already looks
        // finished, but it is disabled then.
        cancel.setVisibility(active || cancelling ? View.VISIBLE : View.GONE);
        cancel.setEnabled(active && !cancelling);
    }

    private void install() {
        if (manifest == null || busy() || !workLoaded) return;
        // Android needs the user's permission for this app to install packages, so the user is
        // sent to that settings screen instead.
        if (!getPackageManager().canRequestPackageInstalls()) {
            actionMessage = "Izinkan pemasangan dari Bos Sawit, lalu kembali dan tekan Pasang pembaruan.";
            render();
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException secondary) {
                actionMessage = "Buka Pengaturan HP dan izinkan pemasangan aplikasi dari Bos Sawit.";
                render();
            }
            return;
        }
        verifying = true; actionMessage = ""; render();
        // Captures the manifest and file now, so a check that replaces the manifest during
        // verification cannot change the target.
        UpdateManifest target = manifest; File file = AppUpdates.apk(this, target.code);
        verifier.execute(() -> {
            try {
                AppUpdates.verify(this, file, target);
                runOnUiThread(() -> {
                    if (isDestroyed()) return; verifying = false;
                    try {
                        // Shares the file as a content URI under the package name plus ".updates",
                        // with a read grant so the installer can open it.
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", file);
                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        // The installer's result is not observed, so the message explains how to
                        // retry.
                        actionMessage = "Selesaikan pemasangan pada dialog Android. Jika dibatalkan, Anda dapat menekan Pasang pembaruan lagi.";
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        actionMessage = "Pemasang Android tidak tersedia atau akses pemasangan diblokir.";
                    }
                    render();
                });
            } catch (Exception failed) {
                runOnUiThread(() -> { if (isDestroyed()) return; verifying = false;
                    actionMessage = failed.getMessage() == null ? "APK tidak dapat diverifikasi. Unduh ulang." : failed.getMessage();
                    render(); });
            }
        });
    }
}
