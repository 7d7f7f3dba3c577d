/*
 * Exercises the app's calls to the chat and push worker and to the update site end to end under
 * Robolectric, checking both the text on screen and what CloudStandIns recorded. Before each test
 * a test WorkManager is installed and the HTTPS services are started; after it, sign-out and reset
 * give the next test the seed data afresh. Background work runs only when a test calls
 * Screen.runWork, so push registration and downloads happen only after that call. Every wait
 * (until, done, the settle loops) is bounded by a retry count instead of blocking.
 */
package id.valvaria.pemilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.Timestamp;
import com.google.firebase.messaging.RemoteMessage;

import cloud.CloudStandIns;
import id.valvaria.chat.ChatActivity;
import id.valvaria.chat.ChatApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The jobs that reach the push/chat Worker and the update site, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    /**
     * Both must be in place before any screen starts, because signing in already enqueues work and
     * reaches the services.
     */
    @Before public void setUp() { Screen.workManager(); Screen.services(); }
    /**
     * Without the reset, a worker limit of 0 or a rewritten config document from one test would
     * carry into the next.
     */
    @After public void tearDown() { Screen.reset(); }

    /**
     * Builds the activity from the intent Robolectric recorded as last started by the source, so
     * the test proves the tap really launched that screen.
     */
    private static <A extends Activity> A follow(Activity from, Class<A> type) {
        return Screen.open(shadowOf(from).getNextStartedActivity(), type);
    }

    /**
     * The send runs in the background, so the test polls the worker's message list before reading
     * entry 0.
     */
    @Test public void chatSendsToAComputerOfTheBusinessAndListsTheConversation() {
        MainActivity main = Screen.signedIn();
        Screen.tap(main, "Akun");
        Screen.tap(main, "Pesan");
        ChatActivity chat = follow(main, ChatActivity.class);
        Screen.until(chat, "UD Sawit Makmur");
        Screen.tap(chat, "Pesan baru");
        // The device picker is its own dialog window, so the tap searches that dialog's decor
        // view, not the activity's.
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Komputer 1 · Timbang Depan");
        Screen.until(chat, "Belum ada pesan.");
        Screen.type(chat, "Tulis pesan", "Tolong kirim laporan kas");
        Screen.tap(chat, "Kirim");
        // At most 50 rounds; each settle needs six quiet 40 ms checks in a row, so the loop waits
        // at least about 50 × 240 ms = 12 s before giving up.
        for (int wait = 0; wait < 50 && CloudStandIns.worker().messages().isEmpty(); wait++) Screen.settle();
        JSONObject sent = CloudStandIns.worker().messages().get(0);
        assertEquals("dev1", sent.optString("recipientUid"));
        assertEquals("Tolong kirim laporan kas", sent.optString("text"));
        // Going back stays in ChatActivity, which must then list the conversation with the sent
        // text after the "Anda:" prefix.
        chat.onBackPressed();
        String shown = Screen.until(chat, "Anda: Tolong kirim laporan kas");
        assertTrue(shown, shown.contains("Anda: Tolong kirim laporan kas"));
    }

    /**
     * Calls ChatApi.post directly, so the status and the message come from the worker's answer and
     * not from a screen.
     */
    @Test public void workerRefusalsReachTheCallerWithTheirReason() throws Exception {
        Screen.signedIn();
        JSONObject toInactive = new JSONObject().put("businessId", "b1").put("recipientUid", "dev2")
                .put("text", "halo").put("requestId", "r1");
        Exception refused = Screen.done(ChatApi.post("/v1/chat/send", "owner1", toInactive)).getException();
        // The refusal surfaces as ChatApi.HttpFailure carrying the HTTP status, and its message is
        // the reason text for that status.
        assertEquals(403, ((ChatApi.HttpFailure) refused).status);
        assertEquals("Akun, komputer tujuan, atau langganan sudah tidak aktif.", refused.getMessage());
        // A limit of 0 makes the worker answer the next request with 429, even a contacts listing
        // that sends nothing.
        CloudStandIns.worker().limit(0);
        refused = Screen.done(ChatApi.post("/v1/chat/contacts", "owner1", new JSONObject().put("businessId", "b1"))).getException();
        assertEquals(429, ((ChatApi.HttpFailure) refused).status);
        // Neither the refused send nor the limited request may leave a stored message.
        assertTrue(CloudStandIns.worker().messages().isEmpty());
    }

    @Test public void pushRegistrationRecordsThisPhoneAndSignOutRemovesIt() throws Exception {
        // Granted before signing in, so it is already in place when the work enqueued at sign-in
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity main = Screen.signedIn();
        Screen.runWork();
        JSONObject registration = CloudStandIns.worker().registrations()
                .get(PushRegistration.installationId(main));
        assertEquals("owner1", registration.optString("uid"));
        assertEquals("b1", registration.optString("businessId"));
        assertTrue(registration.optBoolean("enabled"));
        assertEquals("Terhubung untuk akun ini.", PushRegistration.status(main));
        Screen.tap(main, "Akun");
        Screen.tap(main, "Keluar");
        // Waiting for the sign-in screen lets sign-out, including removal of the registration,
        // finish before the check.
        Screen.until(main, "Masuk pemilik");
        assertTrue(CloudStandIns.worker().registrations().isEmpty());
    }

    @Test public void pushRegistrationRetriesWhenBusyAndStopsWhenRefused() throws Exception {
        MainActivity main = Screen.signedIn();
        CloudStandIns.worker().limit(0);
        Screen.runWork();
        // With the worker busy, the job reports a pending status instead of failing for good.
        assertEquals("Koneksi notifikasi tertunda. Akan dicoba lagi saat internet tersedia.", PushRegistration.status(main));
        CloudStandIns.worker().limit(100);
        // Epoch second 1,700,000,000 lies in the past, so the business's subscription counts as
        // ended when registration is tried again.
        Screen.write("businesses/b1", "subscriptionEndsAt", new Timestamp(1_700_000_000L, 0));
        PushRegistration.schedule(main, true);
        Screen.runWork();
        // Once refused, the status starts with the not-connected text and no registration is
        // stored.
        assertTrue(PushRegistration.status(main), PushRegistration.status(main).startsWith("Belum terhubung."));
        assertTrue(CloudStandIns.worker().registrations().isEmpty());
    }

    @Test public void updateScreenShowsThePublishedVersionAndItsNotes() {
        MainActivity main = Screen.signedIn();
        Screen.tap(main, "Akun");
        Screen.tap(main, "Pembaruan aplikasi");
        UpdateActivity update = follow(main, UpdateActivity.class);
        String shown = Screen.until(update, "Versi 1.1 tersedia");
        // The size is shown in MB with a comma as the decimal separator.
        assertTrue(shown, shown.contains("Versi 1.1 tersedia • 0,0 MB"));
        assertTrue(shown, shown.contains("Perbaikan tampilan nota dan laporan."));
    }

    @Test public void downloadWhoseBytesDoNotMatchTheManifestIsRefused() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        // The APK comes from the path in the update.apk system property and is copied to a temp
        // file so the change below does not alter the source.
        Files.copy(new File(System.getProperty("update.apk")).toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        CloudStandIns.site().publish(2, "1.1", "Uji", apk);
        // The change comes after publish, so the served bytes no longer match what was published.
        try (RandomAccessFile changed = new RandomAccessFile(apk, "rw")) {
            changed.seek(apk.length() - 1);
            int last = changed.read();
            changed.seek(apk.length() - 1);
            // XOR with 1 flips only the lowest bit, e.g. a byte of 75 becomes 74, so the length
            // stays the same and only the content check can catch it.
            changed.write(last ^ 1);
        }
        MainActivity main = Screen.signedIn();
        // Opens UpdateActivity directly with an empty intent, not through the account menu.
        UpdateActivity update = Screen.open(new Intent(), UpdateActivity.class);
        Screen.until(update, "Versi 1.1 tersedia");
        Screen.tap(update, "Unduh pembaruan");
        Screen.runWork();
        String shown = Screen.until(update, "Berkas pembaruan tidak utuh.");
        assertTrue(shown, shown.contains("Berkas pembaruan tidak utuh. Unduh kembali."));
        // The rejected download for version code 2 must not be left on disk.
        assertTrue(!AppUpdates.apk(main, 2).exists());
    }

    @Test public void anAddressWithAPortIsRefusedBeforeAnyRequest() {
        Screen.signedIn();
        // The merge writes only this field of the app's config document on the server.
        Screen.write("appConfig/bos-sawit-android", "updateManifestUrl", "https://bos-sawit-update.pages.dev:8443/latest.json");
        // fetch fails on the port in the URL with the configuration message.
        Exception refused = Screen.done(AppUpdates.fetch()).getException();
        assertEquals("Alamat layanan belum sesuai. Hubungi pengelola aplikasi.", refused.getMessage());
    }

    /**
     * A chat push is shown only when its recipientUid matches the signed-in owner, and tapping it
     * opens ChatActivity with the peer.
     */
    @Test public void chatNoticeForThisOwnerOpensThatConversationAndOthersAreDropped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity main = Screen.signedIn();
        Map<String, String> data = new HashMap<>();
        data.put("type", "chat_message");
        data.put("recipientUid", "owner2");
        data.put("businessId", "b1");
        // eventId is 64 characters long, a length the service accepts.
        data.put("eventId", "a".repeat(64));
        data.put("peerUid", "dev1");
        data.put("title", "Komputer 1 · Timbang Depan");
        data.put("body", "Kas hampir habis");
        // The service is built by Robolectric and given the RemoteMessage directly, without any
        // real push delivery.
        ReceiptMessagingService service = Robolectric.buildService(ReceiptMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // owner2 is not the signed-in owner1, so no notification may appear.
        assertEquals(0, manager.getActiveNotifications().length);
        data.put("recipientUid", "owner1");
        service.onMessageReceived(new RemoteMessage(data));
        // Index 0 is the only active notification after the matching message.
        Notification notice = manager.getActiveNotifications()[0].getNotification();
        assertEquals("Kas hampir habis", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("dev1", open.getStringExtra("peer"));
    }

    @Test public void releaseNotesShowOnceAfterTheAppWasUpdated() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo installed = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // First install one minute (60,000 ms) before the last update makes the app look updated
        // rather than newly installed.
        installed.firstInstallTime = System.currentTimeMillis() - 60_000;
        installed.lastUpdateTime = System.currentTimeMillis();
        // Clearing the prefs forgets any earlier record of the notes having been shown.
        app.getSharedPreferences(ReleaseExperience.PREFS, 0).edit().clear().commit();
        ReleaseExperience.recordLaunch(app);
        Screen.signedIn();
        android.app.Dialog notes = ShadowDialog.getLatestDialog();
        String shown = Screen.text(notes.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Berhasil diperbarui ke v1.0"));
        assertTrue(shown, shown.contains("Buku kas, rit angkutan, log audit dan obrolan."));
        notes.dismiss();
        Screen.start();
        // The same dialog object is still the latest, so starting again showed no new notes
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == notes);
    }
}
