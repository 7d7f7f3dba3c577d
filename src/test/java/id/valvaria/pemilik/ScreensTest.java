/*
 * Robolectric tests that drive the owner app's screens from a MainActivity got through
 * Screen.signedIn, either by tapping the Akun tab and a link or by opening the content intent of a
 * notification that ReceiptMessagingService posts for a fed-in RemoteMessage, then check the shown
 * text, started intents and posted notifications. setUp grants the notification permission before
 * each test and tearDown calls Screen.reset after it. The inbox test also reaches SyncEngine's
 * private static store by reflection to read the phone's SQLite snapshots table directly.
 */
package id.valvaria.pemilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The screens reached from the Akun tab and from notices: cash, hauls, audit, notices, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before public void setUp() {
        Screen.workManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }
    @After public void tearDown() { Screen.reset(); }

    /**
     * Opens a screen the way the owner does: the Akun tab, then the link with the given text, then
     * the next intent main started, taken from Robolectric's queue and opened as type;
     * getNextStartedActivity gives null if the link started nothing.
     */
    private static <A extends Activity> A fromAccount(MainActivity main, String link, Class<A> type) {
        Screen.tap(main, "Akun");
        Screen.tap(main, link);
        return Screen.open(shadowOf(main).getNextStartedActivity(), type);
    }

    /**
     * Delivers one push straight to a newly created ReceiptMessagingService and gives the intent
     * its notification would open, or null when the service posts none. Arguments alternate key
     * and value: notice("type", "cash_topup", "ownerUid", "owner1") builds {type=cash_topup,
     * ownerUid=owner1}; a repeated key keeps its last value and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Intent notice(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        Robolectric.buildService(ReceiptMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        if (manager.getActiveNotifications().length == 0) return null;
        Intent intent = shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        // Cleared so that the next call's index 0 is its own notification, and a call that posts
        // nothing returns null rather than an older intent.
        manager.cancelAll();
        return intent;
    }

    @Test public void cashLedgerShowsEachComputersSyncedBalance() {
        CashActivity cash = fromAccount(Screen.signedIn(), "Saldo & mutasi", CashActivity.class);
        String shown = Screen.text(cash);
        assertTrue(shown, shown.contains("Komputer 1 • Timbang Depan"));
        assertTrue(shown, shown.contains("Rp4.700.000"));
    }

    @Test public void haulsOfThePeriodAreTotalledByPlateAndDestination() {
        MainActivity main = Screen.signedIn();
        // Run before the hauls screen is opened, so what that screen shows already reflects this
        // step.
        Screen.copyDatedNow("businesses/b1/hauls/h1", "businesses/b1/hauls/h2", "firstAt", "secondAt");
        HaulsActivity hauls = fromAccount(main, "Angkut ke pabrik", HaulsActivity.class);
        String shown = Screen.text(hauls);
        assertTrue(shown, shown.contains("12.000 kg"));
        assertTrue(shown, shown.contains("1 perjalanan"));
        assertTrue(shown, shown.contains("BK 9999 ZZ"));
        assertTrue(shown, shown.contains("PKS Sei Mangkei"));
    }

    @Test public void auditLogListsDeletionsAndOpensTheirRecord() {
        AuditActivity audit = fromAccount(Screen.signedIn(), "Log audit", AuditActivity.class);
        assertTrue(Screen.text(audit).contains("Nota dihapus • SW-1-20261224-000009"));
        Screen.tap(audit, "Lihat catatan audit");
        assertTrue(Screen.text(audit), Screen.text(audit).contains("Salah input plat"));
        // A notice opened after the business was suspended shows the refusal, and back leaves.
        Screen.write("businesses/b1", "status", "suspended");
        // The notice names the deleted receipt and its audit entry; with the business suspended,
        // the screen it opens shows the sign-in refusal instead of the entry.
        AuditActivity refused = Screen.open(notice("type", "receipt_deleted", "ownerUid", "owner1", "businessId", "b1",
                "receiptId", "T9", "receiptNo", "SW-1-20261224-000009", "auditId", "delete_T9"), AuditActivity.class);
        assertTrue(Screen.text(refused).contains("Masuk dengan akun pemilik usaha ini"));
        refused.onBackPressed();
        Screen.settle();
        assertTrue(refused.isFinishing());
        assertFalse(Screen.text(refused), Screen.text(refused).contains("Nota dihapus"));
    }

    @Test public void noticesOpenTheirScreenOnceWithinTheKeepWindow() {
        Screen.signedIn();
        String[] receipt = {"type", "receipt_completed", "ownerUid", "owner1", "businessId", "b1",
                "receiptId", "T2", "receiptNo", "SW-2-20261224-000002"};
        Intent open = notice(receipt);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The same payload a second time posts no notification, so notice returns null: one notice
        // per receipt within the keep window.
        assertEquals(null, notice(receipt));
        String shown = Screen.text(Screen.open(open, MainActivity.class));
        assertTrue(shown, shown.contains("Sisa pembayaran\nRp12.675.000"));
        Intent topUp = notice("type", "cash_topup", "ownerUid", "owner1", "businessId", "b1",
                "eventId", "topup1", "targetId", "topup1", "deviceUid", "dev1");
        assertEquals(CashActivity.class.getName(), topUp.getComponent().getClassName());
        assertTrue(topUp.getBooleanExtra(CashActivity.EXTRA_TOPUPS_ONLY, false));
        assertEquals(null, notice("type", "receipt_completed", "ownerUid", "owner2", "businessId", "b1",
                "receiptId", "T1", "receiptNo", "SW-1-20261224-000001"));
    }

    @Test public void notificationSettingsShowPermissionAndAskAndroidForDeviceAdmin() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        NotificationSettingsActivity settings = fromAccount(Screen.signedIn(), "Notifikasi & perlindungan", NotificationSettingsActivity.class);
        assertTrue(Screen.text(settings).contains("Izin notifikasi: aktif"));
        assertTrue(Screen.text(settings).contains("Device Admin: belum aktif"));
        Screen.tap(settings, "Aktifkan Device Admin");
        // Robolectric records the start instead of showing Android's dialog; the intent must ask
        // for ACTION_ADD_DEVICE_ADMIN and name OwnerDeviceAdmin in this package.
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(new ComponentName(settings, OwnerDeviceAdmin.class),
                ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        Screen.tap(settings, "Tes bunyi di HP ini");
        assertEquals("Tes bunyi Bos Sawit", settings.getSystemService(NotificationManager.class)
                .getActiveNotifications()[0].getNotification().extras.getString("android.title"));
    }

    @Test public void whatTheInboxReadIsStoredOnThePhoneAndRefreshedFromTheServer() throws Exception {
        MainActivity main = Screen.signedIn();
        // The store is opened once per process; under Robolectric that is the first test's files.
        java.lang.reflect.Field store = id.valvaria.sync.SyncEngine.class.getDeclaredField("store");
        store.setAccessible(true);
        java.lang.reflect.Field file = store.getType().getDeclaredField("db");
        file.setAccessible(true);
        String path = ((SQLiteDatabase) file.get(store.get(null))).getPath();
        // Opened read-only on the app's own file; a positive count means some stored snapshot
        // payload holds receipt SW-2-20261224-000002.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            assertTrue(DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM snapshots WHERE payload LIKE ?",
                    new String[] {"%SW-2-20261224-000002%"}) > 0);
        }
        Screen.copyDatedNow("businesses/b1/transactions/T1", "businesses/b1/transactions/T4", "firstAt", "secondAt", "updatedAt");
        main.finish();
        // The restarted screen is checked before any reload, so the receipt has to come from what
        // the phone stored.
        MainActivity reopened = Screen.start();
        assertTrue(Screen.text(reopened).contains("SW-2-20261224-000002"));
        Screen.tap(reopened, "Muat ulang");
        String shown = Screen.text(reopened);
        // Pak Ahmad must appear exactly twice after the reload. Limit -1 keeps trailing empty
        // pieces, so pieces minus one counts matches even at the end: "a Pak Ahmad b Pak Ahmad"
        // gives ["a ", " b ", ""], 3 - 1 = 2; without -1 the trailing "" is dropped and the count
        // would be 1.
        assertEquals(shown, 2, shown.split("Pak Ahmad", -1).length - 1);
    }
}
