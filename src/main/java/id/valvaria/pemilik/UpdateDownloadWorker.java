/*
 * Downloads an app update as a WorkManager job and reports preparing, downloading and verifying as
 * progress data. It fetches the manifest again and requires it to match the code and hash given as
 * input. It streams the APK into a per-job temporary file beside the target, verifies it, renames
 * it into place and deletes the other APKs there. Every failure becomes Result.failure with an
 * error message, and onStopped closes the connection that doWork opened.
 */
package id.valvaria.pemilik;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateDownloadWorker extends Worker {
    /**
     * doWork writes this field and onStopped reads it on another thread, which is why it is
     * volatile; it stays null until the request is opened.
     */
    private volatile HttpsURLConnection connection;

    public UpdateDownloadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        File temporary = null;
        try {
            setProgressAsync(new Data.Builder().putString("phase", "preparing").build()).get();
            UpdateManifest manifest = Tasks.await(AppUpdates.fetch(), 40, TimeUnit.SECONDS);
            // The input code defaults to 0, which no parsed manifest can have. A missing or
            // differently cased input hash fails equals, because the manifest hash is lowercase,
            // so an incomplete or outdated request stops here.
            if (manifest == null || manifest.code != getInputData().getLong("code", 0)
                    || !manifest.sha256.equals(getInputData().getString("sha"))) {
                throw new IOException("Versi di server berubah. Periksa pembaruan lagi.");
            }
            if (manifest.code <= AppUpdates.currentCode(context)) throw new IOException("Versi ini sudah terpasang.");
            File target = AppUpdates.apk(context, manifest.code);
            File parent = target.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                throw new IOException("Penyimpanan pembaruan tidak tersedia.");
            }
            // The job id keeps two jobs for the same target from writing one file, and the .part
            // suffix keeps the file out of the .apk cleanup below.
            temporary = new File(parent, target.getName() + "." + getId() + ".part");
            if (isStopped()) throw new IOException("Unduhan dibatalkan.");
            connection = CloudHttp.open(manifest.url());
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("File pembaruan belum tersedia. Hubungi pengelola atau coba lagi.");
            }
            long expected = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the server sends no length, so the size is
            // compared only when it is known; the loop still caps the bytes read at the manifest
            // size.
            if (expected >= 0 && expected != manifest.size) throw new IOException("Ukuran file di server tidak sesuai.");
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                long total = 0;
                int lastPercent = -1;
                while ((read = input.read(buffer)) != -1) {
                    // The deadline and the stop flag are checked only after each read returns.
                    if (isStopped() || System.nanoTime() > deadline) {
                        throw new IOException("Unduhan terhenti. Periksa koneksi, lalu coba lagi.");
                    }
                    total += read;
                    if (total > manifest.size) throw new IOException("Ukuran file pembaruan tidak sesuai.");
                    output.write(buffer, 0, read);
                    // Here total never exceeds size, so percent stays between 0 and 100. For size
                    // 1000 and total 130, percent is 13, which falls in step 13 / 5 = 2.
                    int percent = (int) ((total * 100) / manifest.size);
                    // Report progress only in steps of five percent.
                    if (percent / 5 != lastPercent) {
                        // lastPercent holds the five-percent step rather than the percent itself;
                        // it starts at -1, so the first chunk always reports.
                        lastPercent = percent / 5;
                        setProgressAsync(new Data.Builder()
                                .putString("phase", "downloading")
                                .putInt("percent", percent)
                                .build()).get();
                    }
                }
            }
            if (isStopped()) throw new IOException("Unduhan dibatalkan.");
            setProgressAsync(new Data.Builder().putString("phase", "verifying").putInt("percent", 100).build()).get();
            AppUpdates.verify(context, temporary, manifest);
            if (isStopped()) throw new IOException("Unduhan dibatalkan.");
            // An existing file at the target path is removed first. If deleting or renaming fails,
            // the catch deletes the temporary file.
            if ((target.exists() && !target.delete()) || !temporary.renameTo(target)) {
                throw new IOException("Berkas pembaruan tidak dapat disimpan. Periksa ruang penyimpanan.");
            }
            // Only .apk files other than the new target are removed, so the .part files of other
            // running jobs stay. listFiles returns null when the directory cannot be listed.
            File[] previous = parent.listFiles();
            if (previous != null) {
                for (File file : previous) {
                    if (!file.equals(target) && file.getName().endsWith(".apk")) file.delete();
                }
            }
            return Result.success(new Data.Builder().putLong("code", manifest.code).build());
        } catch (Exception exception) {
            if (temporary != null) temporary.delete();
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            // Timeouts and failures from Tasks.await or from the progress futures are not
            // IOExceptions, so they get the generic message.
            String message = exception instanceof IOException
                    ? exception.getMessage()
                    : "Unduhan belum berhasil. Periksa internet, akses pembaruan, dan ruang penyimpanan, lalu coba lagi.";
            return Result.failure(new Data.Builder().putString("error", message).build());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onStopped() {
        // Closing the connection from the stopping thread lets a read that is blocked on the
        // network end, which the isStopped checks between chunks cannot do.
        if (connection != null) connection.disconnect();
        super.onStopped();
    }
}
