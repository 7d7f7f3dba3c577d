/*
 * Shows the owner of one business the audit trail of deleted receipts and cancelled first
 * weighings, either as a paged list or as one record. The owner, business and optional audit id
 * arrive as intent extras; connect confirms that the signed-in user is that owner and that the
 * business resolves as active before anything loads. Every asynchronous load takes a new value of
 * generation and drops its result unless current still matches. A newer load, onStop, restricted
 * or a sign-in change therefore silences older callbacks. List pages hold 50 documents and
 * continue from the last one.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import id.valvaria.sync.SyncDocument;

import java.util.List;

public final class AuditActivity extends Activity {
    private Repository repo;
    private LinearLayout content, rows;
    private TextView status;
    /**
     * selected empty means list mode; otherwise it holds the audit id whose detail is shown, and
     * back returns to the list.
     */
    private String expectedUid = "", bid = "", selected = "";
    /**
     * First document of the list page on screen, null for the newest page; back from a detail
     * reloads the list from here.
     */
    private SyncDocument cursor;
    /**
     * Incremented by every load, restriction and stop; a callback compares its captured value
     * against this to know whether it is stale.
     */
    private int generation;
    /**
     * True only between onStart and onStop.
     */
    private boolean active;

    /**
     * Acts only while started; a sign-out or a switch to another account hides the data at once
     * instead of waiting for the next load.
     */
    private final FirebaseAuth.AuthStateListener authListener = auth -> {
        if (active && (auth.getCurrentUser() == null
                || !expectedUid.equals(auth.getCurrentUser().getUid()))) {
            restricted();
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        repo = ((OwnerApplication) getApplication()).repository();
        capture(getIntent());
        // A saved "audit" value overrides the intent's pushAuditId, so recreation returns to
        // whichever view was open; loading itself waits for onStart.
        if (saved != null) selected = saved.getString("audit", selected);
        screen();
    }

    private void capture(Intent value) {
        expectedUid = clean(value, "pushOwnerUid");
        bid = clean(value, "pushBusinessId");
        selected = clean(value, "pushAuditId");
    }

    /**
     * Turns a missing intent or extra into an empty string, so later equals and isEmpty calls
     * never meet null.
     */
    private String clean(Intent value, String key) {
        String item = value == null ? null : value.getStringExtra(key);
        return item == null ? "" : item;
    }

    @Override protected void onStart() {
        super.onStart();
        active = true;
        repo.auth.addAuthStateListener(authListener);
        // Re-runs the full access check every time the screen becomes visible, reloading the
        // current view.
        connect();
    }

    @Override protected void onStop() {
        active = false;
        // Bumping generation here makes any load that completes while stopped a no-op.
        generation++;
        repo.auth.removeAuthStateListener(authListener);
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("audit", selected);
        super.onSaveInstanceState(outState);
    }

    /**
     * A newer notification replaces owner, business and audit ids. The cursor is reset so back
     * from that detail goes to the newest page.
     */
    @Override protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        setIntent(value);
        capture(value);
        cursor = null;
        connect();
    }

    /**
     * A result is applied only if the screen is started and not destroyed, no later load has
     * started, and the same owner is still signed in.
     */
    private boolean current(int value) {
        return active && !isDestroyed() && value == generation
                && repo.auth.getCurrentUser() != null
                && expectedUid.equals(repo.auth.getCurrentUser().getUid());
    }

    private void screen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = Ui.column(this);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        content.setBackgroundColor(Ui.BG);
        scroll.addView(content);
        setContentView(scroll);
        // Padding is the fixed dp margin plus the system bar insets, so content stays clear of the
        // bars once the window draws edge to edge from API 30.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            view.setPadding(Ui.dp(this, 16) + insets.getSystemWindowInsetLeft(),
                    Ui.dp(this, 16) + top,
                    Ui.dp(this, 16) + insets.getSystemWindowInsetRight(),
                    Ui.dp(this, 24) + bottom);
            return insets;
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        Ui.text(content, "Audit penghapusan", 23, Ui.INK, true);
        action(content, "Kembali", this::finish);
        status = Ui.text(content, "Memeriksa akses pemilik…", 13, Ui.MUTED, false);
        rows = Ui.column(this);
        content.addView(rows);
        // Triggers the first inset pass so the listener sets padding before any change in insets.
        content.requestApplyInsets();
    }

    private Button action(LinearLayout parent, String label, Runnable command) {
        Button button = Ui.action(this, label, false, command);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, 8);
        parent.addView(button, params);
        return button;
    }

    /**
     * Bumping generation discards any load in flight, so its rows cannot reappear after the
     * restriction message. Clearing selected leaves no detail open, so back closes the screen
     * instead of loading the list that access was refused for.
     */
    private void restricted() {
        generation++;
        selected = "";
        rows.removeAllViews();
        status.setText("Masuk dengan akun pemilik usaha ini untuk membaca audit.");
        action(rows, "Buka halaman masuk", () -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    private void connect() {
        if (!active) return;
        // Checks done without the network come first; any mismatch restricts immediately without
        // contacting the repository.
        if (!ReceiptNotice.validId(expectedUid) || !ReceiptNotice.validId(bid)
                || repo.auth.getCurrentUser() == null
                || !expectedUid.equals(repo.auth.getCurrentUser().getUid())) {
            restricted();
            return;
        }
        int wait = ++generation;
        rows.removeAllViews();
        status.setText("Memeriksa akses pemilik…");
        repo.resolve().addOnCompleteListener(task -> {
            if (!current(wait)) return;
            if (!task.isSuccessful()) {
                failed("Akses audit belum dapat diperiksa.");
            } else {
                Data.Business value = task.getResult();
                // The resolved business must be the one in the intent, owned by the expected uid,
                // and active; otherwise the viewer is treated as unauthorised.
                if (bid.equals(value.id) && expectedUid.equals(value.ownerUid) && value.active()) {
                    if (selected.isEmpty()) loadList(null); else loadDetail(selected);
                } else {
                    restricted();
                }
            }
        });
    }

    /**
     * Retry goes back through connect, so access is re-checked and the current view reloaded
     * rather than repeating just the failed call.
     */
    private void failed(String message) {
        status.setText(message + " Periksa koneksi lalu coba lagi.");
        action(rows, "Coba lagi", this::connect);
    }

    private void loadList(SyncDocument start) {
        // Clearing selected puts the screen in list mode, so back now leaves the activity.
        selected = "";
        cursor = start;
        int wait = ++generation;
        rows.removeAllViews();
        status.setText("Memuat riwayat audit…");
        repo.audits(bid, start).addOnCompleteListener(task -> {
            if (!current(wait)) return;
            if (!task.isSuccessful()) {
                failed("Riwayat audit belum tersedia.");
                return;
            }
            List<SyncDocument> data = task.getResult().getDocuments();
            int shown = 0;
            for (SyncDocument document : data) {
                // Documents of other event types are skipped silently, while records of an
                // accepted type that fail to parse leave a warning line and are not counted in
                // shown.
                if (!ReceiptNotice.auditType(document.getString("eventType"))) continue;
                try {
                    AuditEvent event = Data.audit(document);
                    shown++;
                    LinearLayout row = Ui.card(rows);
                    Ui.text(row, event.title() + " • " + event.number, 17, Ui.INK, true);
                    Ui.text(row, event.plate + " • " + event.staff, 14, Ui.MUTED, false);
                    Ui.text(row, Domain.date(event.deletedAt) + " • "
                            + Domain.clock(event.deletedAt), 13, Ui.MUTED, false);
                    action(row, "Lihat catatan audit", () -> loadDetail(event.id));
                } catch (RuntimeException invalid) {
                    Ui.text(rows, "Satu catatan audit memiliki data yang belum lengkap.",
                            13, Ui.RED, false);
                }
            }
            status.setText(shown == 0 ? "Tidak ada audit penghapusan pada halaman ini."
                    : shown + " audit • diurutkan berdasarkan waktu tersimpan di server.");
            action(rows, "Muat ulang dari yang terbaru", () -> loadList(null));
            // The test uses the raw document count, skipped ones included, so a page of 50 with
            // some skipped still offers the next page. The next page starts from the last
            // document; if exactly 50 records exist, the following page is empty.
            if (data.size() == 50) {
                SyncDocument next = data.get(data.size() - 1);
                action(rows, "50 catatan berikutnya", () -> loadList(next));
            }
        });
    }

    private void loadDetail(String id) {
        // An id that fails validation gets the failure text and a retry button and is not stored
        // in selected.
        if (!ReceiptNotice.validId(id)) {
            failed("Identitas audit tidak valid.");
            return;
        }
        selected = id;
        int wait = ++generation;
        rows.removeAllViews();
        status.setText("Memuat catatan audit…");
        // The request uses the stored business id, so a record is looked up only within the
        // business whose ownership connect verified.
        repo.audit(bid, id).addOnCompleteListener(task -> {
            if (!current(wait)) return;
            if (!task.isSuccessful()) {
                failed("Catatan audit belum tersedia.");
            } else if (!task.getResult().exists()) {
                status.setText("Catatan audit tidak ditemukan.");
                action(rows, "Lihat riwayat audit", () -> loadList(null));
            } else {
                try {
                    AuditEvent event = Data.audit(task.getResult());
                    LinearLayout row = Ui.card(rows);
                    status.setText(event.title());
                    Ui.text(row, event.number, 21, Ui.INK, true);
                    Ui.text(row, event.message, 15, Ui.INK, false);
                    Ui.detail(row, "Plat kendaraan", event.plate);
                    Ui.detail(row, "Petugas", event.staff);
                    Ui.detail(row, "Waktu tindakan", Domain.date(event.deletedAt)
                            + " • " + Domain.clock(event.deletedAt));
                    Ui.detail(row, "Tersimpan di server", Domain.date(event.createdAt)
                            + " • " + Domain.clock(event.createdAt));
                    // Total is optional on an audit record, so the row is omitted rather than
                    // shown as zero.
                    if (event.total != null) {
                        Ui.detail(row, "Total nota sebelum dihapus", Domain.money(event.total));
                    }
                    // Payment status is shown only for deleted receipts, since only that event
                    // type carries a meaningful paid flag.
                    if ("receipt_deleted".equals(event.type)) {
                        Ui.detail(row, "Status saat dihapus",
                                event.paid ? "Pembayaran tercatat"
                                        : "Pembayaran belum tercatat");
                    }
                    action(rows, "Muat ulang catatan", () -> loadDetail(id));
                    action(rows, "Lihat riwayat audit", () -> loadList(null));
                } catch (RuntimeException invalid) {
                    failed("Data catatan audit belum lengkap.");
                }
            }
        });
    }

    @Override public void onBackPressed() {
        // From a detail, back reloads the list page the user came from rather than closing the
        // screen.
        if (!selected.isEmpty()) loadList(cursor);
        else super.onBackPressed();
    }
}
