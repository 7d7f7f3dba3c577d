/*
 * UI tests of the owner app driven through Screen, covering sign-in and sign-out, receipts,
 * reports, computer pairing and cash top-ups. Each test checks the text shown and, where it writes
 * data, reads the document back from the server. Setup and teardown give each test a fresh
 * WorkManager, a fresh set of services and the seed data.
 */
package id.valvaria.pemilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void setUp() { Screen.workManager(); Screen.services(); }
    @After public void tearDown() { Screen.reset(); }

    /**
     * Sign-out must leave FirebaseAuth with no current user as well as returning to the sign-in
     * screen.
     */
    @Test public void signInOpensTheInboxOfTheOwnersBusiness() {
        MainActivity activity = Screen.start();
        Screen.signIn(activity, "pemilik@contoh.id", "rahasia123");
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("UD Sawit Makmur"));
        assertTrue(shown, shown.contains("SW-2-20261224-000002"));
        Screen.tap(activity, "Akun");
        Screen.tap(activity, "Keluar");
        assertTrue(Screen.until(activity, "Masuk pemilik").contains("Masuk pemilik"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Both the empty password and the wrong password leave nobody signed in and no business data
     * shown.
     */
    @Test public void wrongPasswordOrEmptyFieldSignsNobodyIn() {
        MainActivity activity = Screen.start();
        Screen.signIn(activity, "pemilik@contoh.id", "");
        assertTrue(Screen.text(activity).contains("Isi email dan kata sandi."));
        Screen.signIn(activity, "pemilik@contoh.id", "salah");
        assertTrue(Screen.text(activity).contains("Email atau kata sandi salah"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(Screen.text(activity).contains("UD Sawit Makmur"));
    }

    /**
     * Source.SERVER skips the local cache, so the value shows what actually reached the backend.
     */
    private static DocumentSnapshot read(String path) {
        return Screen.done(FirebaseFirestore.getInstance().document(path).get(Source.SERVER)).getResult();
    }

    @Test public void openingAReceiptShowsItsWeighingAndWhatIsStillOwed() {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Bu Lina");
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("SW-2-20261224-000002"));
        assertTrue(shown, shown.contains("4.875 kg"));
        // Screen.text ends each TextView with a newline, so the label and the amount are adjacent
        // views.
        assertTrue(shown, shown.contains("Sisa pembayaran\nRp12.675.000"));
    }

    @Test public void aReceiptNoticeOpensThatReceipt() {
        // The first activity is finished so the notice intent builds a fresh MainActivity that
        // opens receipt T3 from its extras and URI.
        Screen.signedIn().finish();
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("id.valvaria.pemilik.OPEN_RECEIPT")
                .setData(android.net.Uri.parse("bos-sawit://nota/b1/T3"))
                .putExtra("pushOwnerUid", "owner1").putExtra("pushBusinessId", "b1").putExtra("pushReceiptId", "T3");
        String shown = Screen.text(Screen.open(notice, MainActivity.class));
        assertTrue(shown, shown.contains("SW-1-20261224-000003"));
        assertTrue(shown, shown.contains("Dibayar sebagian"));
    }

    @Test public void reportTotalsTheReceiptsCompletedInThePeriod() {
        MainActivity activity = Screen.signedIn();
        // Copying after sign-in and before opening the report gives T4 a date of now, so the copy
        // alone counts as completed in the current period.
        Screen.copyDatedNow("businesses/b1/transactions/T2", "businesses/b1/transactions/T4", "firstAt", "secondAt", "updatedAt");
        Screen.tap(activity, "Laporan");
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("1 nota selesai pada periode ini"));
        assertTrue(shown, shown.contains("Rp12.675.000"));
    }

    @Test public void debtSummaryListsEveryUnpaidReceipt() {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Laporan");
        Screen.tap(activity, "Utang semua tanggal");
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("Rp20.250.000"));
        assertTrue(shown, shown.contains("2 nota belum lunas"));
        // The all-dates summary counts only receipts that are not fully paid.
        assertFalse(shown, shown.contains("Pak Ahmad"));
    }

    @Test public void activatingAPairingFillsTheSlotAndRevokingDisablesADevice() {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Komputer");
        // The QR payload is JSON with v, project and a 64-character code, entered as text instead
        // of scanned.
        Screen.type(activity, "Isi kode QR aktivasi", "{\"v\":1,\"project\":\"valvaria-dev\",\"code\":\""
                + "a".repeat(64) + "\"}");
        Screen.type(activity, "Nomor slot", "2");
        Screen.tap(activity, "Aktifkan");
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Komputer 2 · Timbang Belakang"));
        assertEquals("dev2", read("businesses/b1/deviceSlots/2").getString("deviceUid"));
        Screen.tap(activity, "Nonaktifkan komputer");
        // The revoke tap acts on slot 1, whose document must then have active set to false.
        assertEquals(Boolean.FALSE, read("businesses/b1/deviceSlots/1").getBoolean("active"));
    }

    @Test public void ownerTopUpCreditsTheDeviceAndTurnsOffOperatorTopUps() {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Komputer");
        // The first top-up from the phone turns off the operator's own top-up permission.
        assertTrue(Screen.text(activity).contains("Pengisian pertama dari HP akan menonaktifkan izin ini."));
        Screen.tap(activity, "Tambah saldo");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screen.type(dialog.getWindow().getDecorView(), "Nominal rupiah", "500000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's save is asynchronous, so the test settles before reading the policy back.
        Screen.settle();
        DocumentSnapshot policy = read("businesses/b1/cashPermissions/dev1");
        assertEquals(Long.valueOf(1), policy.getLong("ownerCount"));
        assertEquals(Boolean.FALSE, policy.getBoolean("allowed"));
        // lastEntryId in the policy points to the cash entry just written, which must hold the
        // amount typed.
        DocumentSnapshot entry = read("businesses/b1/cashEntries/" + policy.getString("lastEntryId"));
        assertEquals(Long.valueOf(500000), entry.getLong("amountRp"));
        assertFalse(dialog.isShowing());
        // The device signal is sent in the background, so the test polls the worker for up to 50
        // settle rounds before reading entry 0.
        for (int wait = 0; wait < 50 && cloud.CloudStandIns.worker().signals().isEmpty(); wait++) Screen.settle();
        assertEquals("dev1", cloud.CloudStandIns.worker().signals().get(0).optString("deviceUid"));
    }

    /**
     * owner2 opens CashActivity with extras for b1, a business that owner2 does not own.
     */
    @Test public void anotherBusinessesOwnerReadsNoCashOfThisOne() {
        MainActivity activity = Screen.start();
        Screen.signIn(activity, "lain@contoh.id", "rahasia456");
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, new Intent()
                .putExtra("pushOwnerUid", "owner2").putExtra("pushBusinessId", "b1")).setup().get();
        // Loading the balance is asynchronous, so settling lets the refusal reach the screen
        // before it is read.
        Screen.settle();
        String shown = Screen.text(cash);
        assertTrue(shown, shown.contains("Masuk dengan akun pemilik usaha ini untuk membaca saldo."));
        assertFalse(shown, shown.contains("Saldo awal komputer"));
    }
}
