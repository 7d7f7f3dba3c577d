/*
 * Does process-wide setup: on start it initializes sync, records a launch, creates receipt and
 * chat notification channels, and gives Firestore a persistent local cache. It also hands out one
 * lazily built Repository.
 */
package id.valvaria.pemilik;

import android.app.Application;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.PersistentCacheSettings;

import id.valvaria.chat.ChatNotifications;
import id.valvaria.sync.SyncEngine;

import java.io.File;

public final class OwnerApplication extends Application {
    private Repository repository;

    public Repository repository() {
        if (repository == null) {
            // The cache folder sits under the no-backup directory, so it is left out of automatic
            // backups.
            repository = new Repository(new File(getNoBackupFilesDir(), "report-cache-v1"));
        }
        return repository;
    }

    @Override public void onCreate() {
        super.onCreate();
        SyncEngine.initialize(this);
        ReleaseExperience.recordLaunch(this);
        ReceiptNotifications.createChannels(this);
        ChatNotifications.channels(this);
        // Firestore accepts settings only before the instance is first used, hence this runs at
        // process start. The size is 100 × 1024 × 1024 = 104,857,600 bytes.
        FirebaseFirestore.getInstance().setFirestoreSettings(new FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(PersistentCacheSettings.newBuilder()
                        .setSizeBytes(100L * 1024L * 1024L).build()).build());
    }
}
