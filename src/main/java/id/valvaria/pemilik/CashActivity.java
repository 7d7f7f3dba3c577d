/*
 * Shows one business owner's cash balance for each weighing computer, plus a daily ledger, for the
 * owner uid and business id taken from the launching intent. Each connect bumps a generation
 * token, checks the signed-in user and business ownership through repo.resolve, then watches
 * cashEntries. load then fetches slot labels and entries in parallel. Every async callback checks
 * current(token), so results from an older connect, a stopped activity or a different signed-in
 * user are dropped. render rebuilds the rows container from entries, selected, device, date and
 * topupsOnly; click handlers change those fields and call render again.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.ListenerRegistration;

import id.valvaria.sync.SyncDocument;
import id.valvaria.sync.SyncEngine;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CashActivity extends Activity {
    /**
     * Serves as both the intent extra and the saved-state key for the top-up-only filter.
     */
    static final String EXTRA_TOPUPS_ONLY = "cashTopupsOnly";

    private Repository repo;
    /**
     * Empty string means "none". selected is an entry id from a notification; device is the device
     * uid whose ledger is listed.
     */
    private String uid = "", bid = "", selected = "", device = "";
    private boolean active, topupsOnly;
    private boolean pendingRefresh;
    /**
     * generation invalidates every pending callback when bumped. ledgerRequest additionally lets
     * only the newest cashEntries load apply within one generation.
     */
    private int generation, ledgerRequest;
    private LocalDate date = LocalDate.now(Domain.WIB);
    private TextView status;
    private LinearLayout rows;
    private ListenerRegistration cashWatch;
    private List<CashEntry> entries = Collections.emptyList();
    private final Map<String, String> labels = new HashMap<>();
    private final FirebaseAuth.AuthStateListener authListener = firebaseAuth -> {
        if (active && (firebaseAuth.getCurrentUser() == null || !uid.equals(firebaseAuth.getCurrentUser().getUid())))
            restricted();
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        repo = ((OwnerApplication) getApplication()).repository();
        // uid and bid come only from the intent. Saved state then restores only the view choices.
        capture(getIntent());
        if (saved != null) {
            selected = saved.getString("selected", selected);
            device = saved.getString("device", device);
            topupsOnly = saved.getBoolean(EXTRA_TOPUPS_ONLY, topupsOnly);
            pendingRefresh = saved.getBoolean("pendingRefresh", pendingRefresh);
            try {
                // An unparsable saved date keeps today's WIB date, which capture just set.
                date = LocalDate.parse(saved.getString("cashDate", date.toString()));
            } catch (DateTimeException ignored) {
            }
        }
        // Builds status and rows here so that onStart's connect, and the auth listener, can write
        // into them.
        screen();
    }

    /**
     * Maps a null intent or a missing extra to "", so validId and equals checks never receive
     * null.
     */
    private static String extra(Intent intent, String name) {
        String value = intent == null ? null : intent.getStringExtra(name);
        return value == null ? "" : value;
    }

    private void capture(Intent intent) {
        uid = extra(intent, "pushOwnerUid");
        bid = extra(intent, "pushBusinessId");
        selected = extra(intent, "pushTargetId");
        pendingRefresh = !selected.isEmpty();
        device = "";
        // A new intent resets device and date. render can then take both from the targeted entry
        // once it is found.
        date = LocalDate.now(Domain.WIB);
        topupsOnly = intent != null && intent.getBooleanExtra(EXTRA_TOPUPS_ONLY, false);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        capture(intent);
        // A new intent always forces a remote refresh for the new business.
        connect(true);
    }

    @Override protected void onStart() {
        super.onStart();
        active = true;
        repo.auth.addAuthStateListener(authListener);
        connect(true);
    }

    @Override protected void onStop() {
        active = false;
        // Bumping generation here makes current() fail for callbacks still in flight after the
        // activity stops.
        generation++;
        stopCashWatch();
        repo.auth.removeAuthStateListener(authListener);
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        saved.putString("selected", selected);
        saved.putString("device", device);
        saved.putBoolean(EXTRA_TOPUPS_ONLY, topupsOnly);
        saved.putBoolean("pendingRefresh", pendingRefresh);
        saved.putString("cashDate", date.toString());
        super.onSaveInstanceState(saved);
    }

    /**
     * A callback's results apply only while all of these hold: the activity is started and not
     * finishing or destroyed, its token is still the latest, and the signed-in user is still uid.
     */
    private boolean current(int token) {
        return active && !isDestroyed() && !isFinishing() && token == generation
                && repo.auth.getCurrentUser() != null && uid.equals(repo.auth.getCurrentUser().getUid());
    }

    private void screen() {
        LinearLayout content = Ui.settingsPage(this, "Saldo & mutasi", this::finish);
        Ui.text(content,
                "Saldo dan mutasi dicatat per komputer timbang.", 13, Ui.MUTED, false);
        Ui.gap(content, 12);
        content.addView(Ui.action(this, "Muat ulang", false, () -> connect(true)));
        status = Ui.text(content, "Memeriksa akun…", 13, Ui.MUTED, false);
        Ui.gap(content, 12);
        rows = Ui.column(this);
        content.addView(rows);
    }

    private void stopCashWatch() {
        if (cashWatch != null) {
            cashWatch.remove();
            cashWatch = null;
        }
    }

    /**
     * Invalidates pending work and clears the ledger. The only action left is a button that opens
     * MainActivity and closes this screen.
     */
    private void restricted() {
        generation++;
        stopCashWatch();
        entries = Collections.emptyList();
        rows.removeAllViews();
        status.setText("Masuk dengan akun pemilik usaha ini untuk membaca saldo.");
        rows.addView(Ui.action(this, "Buka halaman masuk", false,
                () -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }));
    }

    private void connect() {
        connect(false);
    }

    /**
     * With remoteUpdate, SyncEngine refreshes the business's cashEntries path before any check.
     * pendingRefresh is accumulated even while stopped, because that line runs before the active
     * check.
     */
    private void connect(boolean remoteUpdate) {
        if (remoteUpdate) {
            SyncEngine.refreshPaths("businesses/" + bid + "/cashEntries");
        }
        pendingRefresh |= remoteUpdate;
        // While stopped, nothing else happens; onStart calls connect(true) again.
        if (!active) return;
        if (!ReceiptNotice.validId(uid) || !ReceiptNotice.validId(bid)
                || repo.auth.getCurrentUser() == null
                || !uid.equals(repo.auth.getCurrentUser().getUid())) {
            restricted();
            return;
        }
        // Drops the previous listener and takes a fresh token before clearing entries and labels,
        // so nothing from the old session can repopulate them.
        stopCashWatch();
        int token = ++generation;
        entries = Collections.emptyList();
        labels.clear();
        rows.removeAllViews();
        status.setText("Memeriksa akses pemilik…");
        repo.resolve().addOnCompleteListener(task -> {
            if (!current(token)) return;
            if (!task.isSuccessful()) {
                status.setText("Akses saldo belum dapat diperiksa. Periksa koneksi lalu muat ulang.");
                return;
            }
            Data.Business business = task.getResult();
            // The resolved business must be this bid, owned by this uid, and active; otherwise
            // access is refused.
            if (!bid.equals(business.id) || !uid.equals(business.ownerUid) || !business.active()) {
                restricted();
                return;
            }
            // Only server-confirmed snapshots trigger a ledger reload.
            cashWatch = repo.watchFinancial(bid, "cashEntries", "recordedAt",
                    (cashSnapshot, error) -> {
                        if (!current(token)) return;
                        // An error, a missing snapshot, or a cached or locally pending snapshot
                        // only changes the status text and leaves the current ledger on screen.
                        if (error != null || cashSnapshot == null || cashSnapshot.getMetadata().isFromCache()
                                || cashSnapshot.getMetadata().hasPendingWrites()) {
                            status.setText("Pembaruan saldo belum terverifikasi. Periksa koneksi lalu muat ulang.");
                            return;
                        }
                        // Hands the verified snapshot to the repository before reloading, with
                        // server fallback enabled.
                        repo.observeTransactions(bid, "cashEntries", cashSnapshot);
                        load(token, true);
                    });
        });
    }

    private String deviceLabel(String id) {
        String label = labels.get(id);
        // Unknown devices fall back to the last six characters of the id, e.g. "abcdef123456"
        // gives "Komputer (123456)". Math.max keeps shorter ids whole.
        return label == null ? "Komputer (" + id.substring(Math.max(0, id.length() - 6)) + ")" : label;
    }

    /**
     * Starts two independent requests. Slot labels fill the labels map and re-render only if
     * entries are already loaded. The entries result is ignored unless it belongs to the newest
     * request, so an older load finishing late cannot overwrite a newer one.
     */
    private void load(int token, boolean serverFallback) {
        int request = ++ledgerRequest;
        repo.slots(bid).addOnCompleteListener(slotTask -> {
            if (!current(token)) return;
            if (slotTask.isSuccessful()) {
                for (SyncDocument document : slotTask.getResult().getDocuments()) {
                    String deviceId = document.getString("deviceUid");
                    String label = document.getString("label");
                    if (deviceId != null && label != null) {
                        // Example label: slot document "2" with label "Timbangan A" becomes
                        // "Komputer 2 • Timbangan A".
                        labels.put(deviceId, "Komputer " + document.getId() + " • " + label);
                    }
                }
                if (!entries.isEmpty()) render();
            }
        });
        // Progress messages from the repository may arrive off the UI thread, so they are posted
        // back and dropped if stale.
        repo.cashEntries(bid, serverFallback, () -> current(token), message ->
                runOnUiThread(() -> {
                    if (current(token)) status.setText(message);
                })).addOnCompleteListener(task -> {
            if (!current(token) || request != ledgerRequest) return;
            if (!task.isSuccessful()) {
                status.setText("Mutasi saldo belum tersedia. Periksa koneksi dan pembaruan layanan, lalu muat ulang.");
                return;
            }
            pendingRefresh = false;
            entries = task.getResult();
            // The sync time shown is the repository's cashLoadedAt for this business, not the
            // current time.
            status.setText("Data tersinkron hingga " + Domain.date(repo.cashLoadedAt(bid))
                    + " • " + Domain.clock(repo.cashLoadedAt(bid))
                    + ". Transaksi komputer yang belum tersinkron belum termasuk.");
            render();
        });
    }

    /**
     * Rebuilds rows entirely on each call. The order is: mode filters, date picker, optional
     * detail of the selected entry, one card per device balance, then the chosen device's entries
     * for the date.
     */
    private void render() {
        rows.removeAllViews();
        Map<String, CashEntry.Balance> balances = CashEntry.balances(entries);
        CashEntry selectedEntry = null;
        for (CashEntry entry : entries) {
            if (selected.equals(entry.id)) {
                selectedEntry = entry;
                break;
            }
        }
        // A found selected entry overrides device and date with that entry's device and WIB day,
        // so the list under the detail contains it.
        if (selectedEntry != null) {
            device = selectedEntry.deviceUid;
            date = Instant.ofEpochMilli(selectedEntry.occurredAt).atZone(Domain.WIB).toLocalDate();
        }
        filters();
        Ui.text(rows, "Tanggal mutasi (WIB)", 14, Ui.INK, true);
        // Picking a date clears the selection. Otherwise the selected entry would force its own
        // date back on the next render.
        ReportDateControls.add(rows, date, false, selectedDate -> {
            date = selectedDate;
            selected = "";
            render();
        });
        Ui.gap(rows, 12);
        if (!selected.isEmpty()) {
            // The selected id is not among the loaded entries, for example when a push arrives
            // before sync; a notice is shown instead of details.
            if (selectedEntry == null) {
                Ui.text(rows, "Mutasi dari notifikasi belum ditemukan. Muat ulang setelah sinkronisasi selesai.",
                        14, Ui.AMBER, false);
            } else {
                device = selectedEntry.deviceUid;
                LinearLayout detail = Ui.section(rows, "topup".equals(selectedEntry.kind)
                        ? "Rincian tambah saldo" : "Rincian mutasi");
                detail(detail, selectedEntry);
            }
            rows.addView(Ui.action(this, topupsOnly
                    ? "Kembali ke daftar tambah saldo" : "Kembali ke daftar mutasi", false,
                    () -> {
                        selected = "";
                        render();
                    }));
            Ui.gap(rows, 12);
        }
        if (balances.isEmpty()) {
            Ui.text(rows, topupsOnly
                    ? "Belum ada mutasi tambah saldo yang tersinkron dari komputer timbang."
                    : "Belum ada saldo awal yang tersinkron dari komputer timbang.",
                    15, Ui.MUTED, false);
            return;
        }
        // A device with no balance is cleared. If exactly one device exists, it is chosen
        // automatically.
        if (!device.isEmpty() && !balances.containsKey(device)) device = "";
        if (device.isEmpty() && balances.size() == 1) device = balances.keySet().iterator().next();
        for (CashEntry.Balance balance : balances.values()) {
            LinearLayout card = Ui.card(rows);
            Ui.text(card, deviceLabel(balance.deviceUid), 13, Ui.MUTED, true);
            // The amount is shown only when complete() holds. Otherwise the card shows a waiting
            // message and the opening count.
            Ui.detail(card, "Saldo tersinkron saat ini", balance.complete()
                    ? Domain.money(balance.amount)
                    : "Menunggu data saldo awal yang lengkap");
            Ui.text(card, "Saldo seluruh riwayat, tidak dibatasi tanggal pilihan.", 12, Ui.MUTED, false);
            if (!balance.complete()) {
                Ui.text(card, "Jumlah catatan saldo awal: " + balance.openings + ". Saldo belum dapat dipastikan.",
                        12, Ui.AMBER, false);
            }
            card.addView(Ui.action(this, device.equals(balance.deviceUid) ? "Sedang ditampilkan"
                    : topupsOnly ? "Lihat tambah saldo komputer ini" : "Lihat mutasi komputer ini", false, () -> {
                device = balance.deviceUid;
                selected = "";
                render();
            }));
        }
        if (device.isEmpty()) {
            Ui.text(rows, topupsOnly
                    ? "Pilih komputer untuk melihat mutasi tambah saldo."
                    : "Pilih komputer untuk melihat rincian mutasi dan pengeluaran.",
                    14, Ui.MUTED, false);
            return;
        }

        CashEntry.Balance balance = balances.get(device);
        Ui.text(rows, (topupsOnly ? "Mutasi tambah saldo • " : "Mutasi • ")
                + deviceLabel(device), 17, Ui.INK, true);
        Ui.gap(rows, 12);
        // day() keeps only this device's entries on the chosen WIB date. They are already sorted
        // newest first by balances, which the "terbaru di atas" caption relies on.
        CashEntry.DailyHistory history = balance.day(date);
        List<CashEntry> visible = topupsOnly ? history.topups : history.entries;
        if (topupsOnly) {
            Ui.hero(rows, "Total tambah saldo tanggal ini",
                    Domain.money(history.topupAmount),
                    history.topups.size() + " kali penambahan • " + Domain.Period.day(date).label);
        }
        if (visible.isEmpty()) {
            Ui.text(rows, topupsOnly
                            ? "Tidak ada penambahan saldo pada tanggal ini untuk komputer yang dipilih."
                            : "Tidak ada mutasi pada tanggal ini untuk komputer yang dipilih.",
                    14, Ui.MUTED, false);
            return;
        }
        Ui.text(rows, visible.size() + " catatan • " + Domain.Period.day(date).label
                + " • terbaru di atas", 12, Ui.MUTED, false);
        Ui.gap(rows, 12);
        for (CashEntry entry : visible) {
            LinearLayout card = Ui.card(rows);
            // Outgoing amounts use a minus sign character rather than a hyphen.
            String sign = "in".equals(entry.direction) ? "+" : "−";
            Ui.text(card, entry.label() + " • " + sign + Domain.money(entry.amount),
                    16, Ui.INK, true);
            Ui.text(card, entry.description, 14, Ui.INK, false);
            Ui.text(card, entry.staff + " • " + Domain.date(entry.occurredAt)
                    + " • " + Domain.clock(entry.occurredAt), 12, Ui.MUTED, false);
            card.addView(Ui.action(this, topupsOnly ? "Rincian tambah saldo" : "Rincian mutasi", false, () -> {
                selected = entry.id;
                render();
                // After render rebuilds the page with the detail at the top, the enclosing scroll
                // view returns to the top.
                scrollToTop();
            }));
        }
    }

    /**
     * Walks up the view parents to the first ScrollView. If none is found, nothing scrolls.
     */
    private void scrollToTop() {
        for (ViewParent parent = rows.getParent(); parent instanceof View;
             parent = parent.getParent()) {
            if (parent instanceof ScrollView) {
                ((ScrollView) parent).smoothScrollTo(0, 0);
                return;
            }
        }
    }

    /**
     * Adds two equal-width mode buttons and a caption. The active button is marked selected;
     * tapping it again does nothing, while switching clears the selection and re-renders.
     */
    private void filters() {
        LinearLayout mode = Ui.row(this);
        rows.addView(mode, new LinearLayout.LayoutParams(-1, -2));
        String[] labels = {"Semua mutasi", "Riwayat tambah saldo"};
        boolean[] targets = {false, true};
        for (int i = 0; i < labels.length; i++) {
            boolean topup = targets[i];
            boolean active = topupsOnly == topup;
            Button mode_action = Ui.action(this, labels[i], active, () -> {
                if (topupsOnly != topup) {
                    topupsOnly = topup;
                    selected = "";
                    render();
                }
            });
            mode_action.setSelected(active);
            // Zero width with weight 1 splits the row evenly; only the first button gets an 8dp
            // right margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i == 0) params.rightMargin = Ui.dp(this, 8);
            mode.addView(mode_action, params);
        }
        Ui.gap(rows, 8);
        Ui.text(rows, topupsOnly
                ? "Hanya penambahan saldo. Saldo awal dan pengembalian nota ada di Semua mutasi."
                : "Seluruh mutasi setelah saldo awal diaktifkan, termasuk tambah saldo dan pengeluaran.",
                13, Ui.MUTED, false);
        Ui.gap(rows, 12);
    }

    /**
     * Haul entries get a button that opens HaulsActivity with the same extra keys this activity
     * reads, using the entry's sourceId as the target.
     */
    private void detail(LinearLayout parent, CashEntry entry) {
        Ui.detail(parent, entry.label(), ("in".equals(entry.direction) ? "+" : "−")
                + Domain.money(entry.amount));
        Ui.detail(parent, "Keterangan", entry.description);
        Ui.detail(parent, "Petugas", entry.staff);
        Ui.detail(parent, "Waktu", Domain.date(entry.occurredAt)
                + " • " + Domain.clock(entry.occurredAt));
        Ui.detail(parent, "Komputer", deviceLabel(entry.deviceUid));
        if (CashEntry.TYPE_HAUL.equals(entry.kind)) {
            parent.addView(Ui.action(this, "Buka perjalanan angkut", false,
                    () -> startActivity(new Intent(this, HaulsActivity.class)
                            .putExtra("pushOwnerUid", uid)
                            .putExtra("pushBusinessId", bid)
                            .putExtra("pushTargetId", entry.sourceId))));
        }
    }

}
