/*
 * Shows a signed-in owner's completed trips to mills, either as a day or month report that can be
 * filtered by weighing computer, or as the detail of one trip opened from a notification or from
 * the list. Each navigation change rebuilds the views in screen() and then calls load(), which
 * checks the owner and business before fetching hauls, device labels and linked cash entries.
 * Async results are used only while current() holds. The generation counter is bumped on each
 * rebuild, load, stop, restriction and account change, so callbacks from older requests are
 * dropped. Loaded rows are cached so that changing the computer filter re-renders without
 * refetching.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import id.valvaria.sync.SyncDocument;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HaulsActivity extends Activity {
    /**
     * Display names for computer slots 1 to 10, filled from the business's device documents; slots
     * without an entry fall back to HaulScope.label.
     */
    private final Map<Integer, String> computerLabels = new HashMap<>();
    private LocalDate date = LocalDate.now(Domain.WIB);
    private boolean monthly;
    private boolean active, cashAvailable;
    /**
     * Incremented to invalidate pending callbacks. selectedSlot -1 means all computers.
     */
    private int generation, selectedSlot = -1;
    /**
     * selected is a haul id; when it is non-empty, the single-trip view is shown. bid is the
     * business id last resolved by load, and expectedBid is the id the intent or list pinned.
     */
    private String uid = "", expectedBid = "", selected = "", bid = "";
    private TextView status;
    private LinearLayout body;
    private Repository repo;
    private FirebaseAuth.AuthStateListener authListener;
    private Button refresh, computerPicker;
    /**
     * Cache of the last list load. renderReport draws it only once loadedPeriod is non-null.
     */
    private List<Domain.Haul> loadedRows = Collections.emptyList();
    private Map<String, CashEntry> loadedCash = Collections.emptyMap();
    private Domain.Period loadedPeriod;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repo = ((OwnerApplication) getApplication()).repository();
        // Without a signed-in user there is nothing to check ownership against, so the activity
        // closes before any views or listeners exist.
        if (repo.auth.getCurrentUser() == null) { finish(); return; }
        capture(getIntent());
        // Saved state is applied after capture, so it overrides the intent for mode, trip,
        // business and slot, while uid is still taken from the intent or the current user.
        if (state != null) {
            monthly = state.getBoolean("monthly");
            selected = state.getString("selected", selected);
            expectedBid = state.getString("business", expectedBid);
            selectedSlot = HaulScope.restore(state.getInt("haulSlot", -1));
            // A missing or malformed saved date makes parse throw, and the date stays today's date
            // in Domain.WIB.
            try { date = LocalDate.parse(state.getString("date")); } catch (RuntimeException ignored) {}
        }
        authListener = auth -> {
            // It reacts only while started. A sign-out or a switch to another account drops
            // pending results and clears the shown data before closing.
            if (active && (auth.getCurrentUser() == null || !uid.equals(auth.getCurrentUser().getUid()))) {
                generation++;
                if (body != null) body.removeAllViews();
                finish();
            }
        };
        screen();
    }

    private static String extra(Intent intent, String name) {
        // A missing extra and an absent intent both become "", so callers only test isEmpty.
        String value = intent == null ? null : intent.getStringExtra(name);
        return value == null ? "" : value;
    }
    private void capture(Intent intent) {
        selected = extra(intent, "pushTargetId");
        expectedBid = extra(intent, "pushBusinessId");
        uid = extra(intent, "pushOwnerUid");
        selectedSlot = -1; computerLabels.clear();
        // The current user is used as the owner only when no push target was given. A push that
        // carries a trip id without an owner uid leaves uid empty, so load shows the restricted
        // state unless that empty uid matches the signed-in user's id.
        if (uid.isEmpty() && selected.isEmpty() && repo.auth.getCurrentUser() != null) {
            uid = repo.auth.getCurrentUser().getUid();
        }
    }
    @Override protected void onStart() {
        super.onStart(); active = true; repo.auth.addAuthStateListener(authListener); load();
    }
    @Override protected void onStop() {
        // Bumping generation here drops results that arrive while stopped. onStart reloads anyway.
        active = false; generation++; repo.auth.removeAuthStateListener(authListener); super.onStop();
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); capture(intent); screen(); load();
    }

    private boolean current(int value) {
        // A callback is still valid only when it belongs to the latest request, the screen is
        // live, and the same owner is still signed in.
        return active && value == generation && !isFinishing() && !isDestroyed()
                && repo.auth.getCurrentUser() != null && uid.equals(repo.auth.getCurrentUser().getUid());
    }

    private void screen() {
        // Views are replaced, so results aimed at the old status or body must be discarded along
        // with the cached report.
        generation++; clearReport(); computerPicker = null;
        LinearLayout root = Ui.settingsPage(this, "Angkut ke pabrik", this::finish);
        Ui.text(root, "Rekap buah milik sendiri. Neto 2 adalah perkiraan setelah refraksi 4%, bukan hasil timbangan pabrik.",
                13, Ui.MUTED, false);
        Ui.gap(root, 16);
        if (selected.isEmpty()) {
            // The picker, the day/month segments and the date controls exist only in list mode.
            // updateComputerPicker is a no-op in single-trip mode because computerPicker stays
            // null.
            computerPicker = Ui.action(this, "", false, this::chooseComputer); root.addView(computerPicker); updateComputerPicker(); Ui.gap(root, 8);
            // Each segment handler acts only when it actually changes the mode, which avoids a
            // needless rebuild and refetch.
            Ui.segments(root, monthly, () -> { if (monthly) { monthly = false; screen(); load(); } },
                    () -> { if (!monthly) { monthly = true; screen(); load(); } });
            ReportDateControls.add(root, date, monthly, picked -> { date = picked; screen(); load(); });
        } else {
            // Clearing selected returns to the list, and the rebuild plus load fetch the list for
            // the current date and mode.
            root.addView(Ui.action(this, "Kembali ke daftar perjalanan", false, () -> { selected = ""; screen(); load(); }));
        }
        Ui.gap(root, 12);
        refresh = Ui.action(this, "Muat ulang", false, this::load); root.addView(refresh);
        status = Ui.text(root, "", 13, Ui.MUTED, false); Ui.gap(root, 12);
        body = Ui.column(this); root.addView(body);
    }

    private String computerLabel(int slot) {
        return computerLabels.getOrDefault(slot, HaulScope.label(slot));
    }
    private void updateComputerPicker() {
        if (computerPicker == null) return;
        computerPicker.setText(computerLabel(selectedSlot) + " ▾");
        computerPicker.setContentDescription("Pilih komputer timbang. Aktif: " + computerLabel(selectedSlot));
    }
    private void chooseComputer() {
        // Item 0 is "all", items 1..10 are the computers, item 11 is slot 0.
        String[] labels = new String[12];
        labels[0] = HaulScope.label(-1);
        for (int slot = 1; slot <= 10; slot++) labels[slot] = computerLabel(slot);
        labels[11] = HaulScope.label(0);
        // This maps a slot to its dialog row: -1 gives 0, 0 gives 11, and 7 stays 7.
        int checked = selectedSlot == -1 ? 0 : selectedSlot == 0 ? 11 : selectedSlot;
        new AlertDialog.Builder(this)
                .setTitle("Pilih komputer timbang")
                .setSingleChoiceItems(labels, checked, (dialog, choice) -> {
                    dialog.dismiss();
                    // This reverses the row mapping. Picking the current slot again changes
                    // nothing. Otherwise only the cached rows are filtered again, with no network
                    // call.
                    int next = choice == 0 ? -1 : choice == 11 ? 0 : choice;
                    if (next == selectedSlot) return;
                    selectedSlot = next; updateComputerPicker(); renderReport();
                }).setNegativeButton("Batal", null).show();
    }

    private void clearReport() { loadedRows = Collections.emptyList(); loadedCash = Collections.emptyMap(); loadedPeriod = null; cashAvailable = false; }
    private void renderReport() {
        // In single-trip mode the list report is never drawn, even if rows were cached.
        if (loadedPeriod != null && selected.isEmpty()) show(HaulScope.filter(loadedRows, selectedSlot), loadedPeriod, loadedCash, cashAvailable);
    }

    private void load() {
        if (!active) return;
        // These checks run before any request. The owner id must be valid and match the signed-in
        // user, and in single-trip mode the trip and business ids must also be valid.
        if (!ReceiptNotice.validId(uid) || repo.auth.getCurrentUser() == null || !uid.equals(repo.auth.getCurrentUser().getUid())
                || !selected.isEmpty() && (!ReceiptNotice.validId(selected) || !ReceiptNotice.validId(expectedBid))) {
            restricted(); return;
        }
        // value identifies this request, and each nested callback compares it with generation
        // through current(value).
        int value = ++generation; clearReport(); refresh.setEnabled(false); body.removeAllViews();
        status.setText("Memeriksa akses pemilik…");
        repo.resolve().addOnCompleteListener(task -> {
            if (!current(value)) return;
            if (!task.isSuccessful()) {
                failed("Belum dapat memeriksa akses perjalanan.");
                return;
            }
            Data.Business target = task.getResult();
            // The resolved business must belong to this owner and be active, and it must match the
            // pinned business when one was given.
            if (!uid.equals(target.ownerUid) || !expectedBid.isEmpty() && !expectedBid.equals(target.id) || !target.active()) {
                restricted();
                return;
            }
            // Labels belong to one business, so they are cleared when the business changes.
            if (!bid.equals(target.id)) { computerLabels.clear(); updateComputerPicker(); }
            bid = target.id;
            if (selected.isEmpty()) loadList(value); else loadSelected(value);
        });
    }
    private void restricted() {
        // Refresh stays disabled, so the user cannot retry until navigation or a restart calls
        // load again.
        generation++; clearReport(); body.removeAllViews();
        status.setText("Masuk dengan akun pemilik usaha ini untuk melihat perjalanan.");
        refresh.setEnabled(false);
    }
    private void failed(String message) {
        // Unlike restricted, this re-enables refresh so the same request can be retried.
        refresh.setEnabled(true); status.setText(message + " Periksa koneksi lalu muat ulang.");
    }

    private void loadList(int value) {
        Domain.Period loaded = monthly ? Domain.Period.month(date) : Domain.Period.day(date);
        // Device labels and hauls are fetched in parallel. Each completion calls renderReport, so
        // whichever finishes second redraws the list with the full data. A failed label fetch
        // leaves the default labels.
        repo.devices(bid, false).addOnCompleteListener(task -> {
            if (!current(value) || !task.isSuccessful()) return;
            computerLabels.clear();
            for (SyncDocument document : task.getResult().slots.getDocuments()) {
                try {
                    // A non-numeric id is skipped. Only slots 1 to 10 with a non-blank label get a
                    // name; for example, id "3" with label " Timbang A " becomes "Komputer 3 ·
                    // Timbang A".
                    int slot = Integer.parseInt(document.getId());
                    String label = document.getString("label");
                    if (slot >= 1 && slot <= 10 && label != null && !label.trim().isEmpty()) {
                        computerLabels.put(slot, "Komputer " + slot + " · " + label.trim());
                    }
                } catch (NumberFormatException ignored) {}
            }
            updateComputerPicker(); renderReport();
        });
        // Progress text can arrive off the UI thread, so it is posted to the UI thread and shown
        // only while this request is current.
        repo.hauls(bid, loaded, () -> current(value), text -> runOnUiThread(() -> { if (current(value)) status.setText(text); }))
                .addOnCompleteListener(task -> {
                    if (!current(value)) return;
                    if (!task.isSuccessful()) {
                        failed("Belum dapat memuat perjalanan.");
                        return;
                    }
                    final List<Domain.Haul> rows = task.getResult();
                    loadedRows = rows; loadedPeriod = loaded; renderReport();
                    // With no rows there is no cash to look up, so the load finishes here.
                    if (rows.isEmpty()) {
                        refresh.setEnabled(true);
                        status.setText("Diperbarui " + Domain.clock(System.currentTimeMillis()));
                    } else {
                        repo.haulCash(bid, rows, () -> current(value)).addOnCompleteListener(cashTask -> {
                            if (!current(value)) return;
                            refresh.setEnabled(true);
                            // If the cash fetch fails, the report still shows the weights, and the
                            // "uang jalan" field shows the not-loaded text instead of "not
                            // recorded".
                            loadedCash = cashTask.isSuccessful() ? cashTask.getResult() : Collections.emptyMap();
                            cashAvailable = cashTask.isSuccessful(); renderReport();
                            status.setText("Diperbarui " + Domain.clock(System.currentTimeMillis()) + (cashTask.isSuccessful() ? "" : " • Uang jalan belum dapat dimuat; rincian timbang tetap tersedia."));
                        });
                    }
                });
    }

    private void loadSelected(int value) {
        repo.haul(bid, selected).addOnCompleteListener(task -> {
            if (!current(value)) return;
            if (!task.isSuccessful()) {
                failed("Perjalanan belum dapat dimuat.");
                return;
            }
            SyncDocument document = task.getResult();
            if (!document.exists()) {
                refresh.setEnabled(true);
                status.setText("Perjalanan belum ditemukan. Muat ulang setelah sinkronisasi selesai.");
                return;
            }
            Domain.Haul haul;
            try {
                haul = Data.haul(document);
            } catch (RuntimeException e) {
                failed("Data perjalanan belum lengkap.");
                return;
            }
            // The trip is drawn at once with the cash marked unknown, and it is redrawn when the
            // cash lookup finishes.
            showSelected(haul, null, false);
            repo.cashEntry(bid, "haul_" + haul.id)
                    .addOnCompleteListener(cashTask -> {
                        if (!current(value)) return;
                        refresh.setEnabled(true); CashEntry linked = null; boolean known = true;
                        if (!cashTask.isSuccessful()) known = false;
                        else {
                            try {
                                if (cashTask.getResult().exists()) {
                                    CashEntry entry = Data.cashEntry(cashTask.getResult());
                                    // A cash entry counts only if it is a haul entry whose source
                                    // is this trip. A mismatch or a parse error is treated like a
                                    // failed fetch.
                                    if (!"haul".equals(entry.kind) || !haul.id.equals(entry.sourceId))
                                        throw new IllegalArgumentException();
                                    linked = entry;
                                }
                            } catch (RuntimeException e) {
                                linked = null; known = false;
                            }
                        }
                        showSelected(haul, linked, known);
                        status.setText("Perjalanan dari notifikasi" + (known ? "" : " • Uang jalan belum dapat dimuat."));
                    });
        });
    }

    private String money(CashEntry cash, boolean known) {
        // "Unknown" is checked before null, so a failed lookup is never shown as a trip with no
        // recorded cash.
        if (!known) return "Belum dapat dimuat";
        if (cash == null) return "Belum tercatat / perjalanan sebelum aktivasi saldo";
        return Domain.money(cash.amount);
    }
    private void showSelected(Domain.Haul haul, CashEntry cash, boolean known) {
        body.removeAllViews(); LinearLayout card = Ui.section(body, haul.no); detail(card, haul, cash, known);
    }
    private void detail(LinearLayout container, Domain.Haul haul, CashEntry cash, boolean known) {
        // The computer is derived from the haul number through HaulScope.slot, not stored on the
        // haul.
        Ui.detail(container, "Komputer timbang", computerLabel(HaulScope.slot(haul.no)));
        Ui.detail(container, "Sopir / plat", haul.driver + " • " + haul.plate);
        Ui.detail(container, "Pabrik tujuan", haul.destination);
        Ui.detail(container, "Timbang kosong", Domain.kg(haul.empty)); Ui.text(container, Domain.date(haul.firstAt) + " • " + Domain.clock(haul.firstAt) + " • " + haul.staffFirst, 12, Ui.MUTED, false);
        Ui.detail(container, "Timbang berisi", Domain.kg(haul.loaded)); Ui.text(container, Domain.date(haul.secondAt) + " • " + Domain.clock(haul.secondAt) + " • " + haul.staffFinal, 12, Ui.MUTED, false);
        Ui.detail(container, "Neto 1", Domain.kg(haul.net));
        Ui.detail(container, "Neto 2 — perkiraan refraksi 4%", Domain.kg(CashEntry.estimatedNet2(haul.net)));
        Ui.detail(container, "Uang jalan", money(cash, known));
        if (cash != null) Ui.text(container, "Dicatat oleh " + cash.staff + " • " + Domain.date(cash.occurredAt) + " • " + Domain.clock(cash.occurredAt), 12, Ui.MUTED, false);
    }

    private void show(List<Domain.Haul> rows, Domain.Period loaded, Map<String, CashEntry> cash, boolean cashKnown) {
        List<Domain.HaulGroup> groups = Domain.groupHauls(rows); long grams = Domain.hauledGrams(rows);
        body.removeAllViews();
        // The total weight comes from Domain.hauledGrams over the rows, which are already filtered
        // by selectedSlot.
        Ui.hero(body, "Berat diangkut", Domain.kg(grams), rows.size() + " perjalanan • " + loaded.label + " • " + computerLabel(selectedSlot));
        if (rows.isEmpty()) {
            Ui.text(body, selectedSlot == -1 ? "Belum ada perjalanan selesai pada periode ini." : "Belum ada perjalanan selesai pada periode ini untuk " + computerLabel(selectedSlot) + ".", 14, Ui.MUTED, false);
            return;
        }
        Ui.text(body, "Rekap per plat dan pabrik", 17, Ui.INK, true); Ui.gap(body, 12);
        Ui.pagedList(body, groups, (layout, group) -> {
            LinearLayout row = Ui.card(layout); Ui.text(row, group.plate, 18, Ui.INK, true);
            Ui.detail(row, group.destination, group.count + " kali angkut • " + Domain.kg(group.grams));
        });
        Ui.text(body, "Rincian perjalanan", 17, Ui.INK, true); Ui.gap(body, 12);
        Ui.pagedList(body, rows, (layout, haul) -> {
            LinearLayout row = Ui.card(layout); Ui.text(row, haul.no + " • " + haul.plate, 15, Ui.INK, true);
            Ui.detail(row, haul.destination, Domain.kg(haul.net));
            Ui.text(row, haul.driver + " • " + Domain.date(haul.secondAt) + " • " + Domain.clock(haul.secondAt), 13, Ui.MUTED, false);
            Ui.text(row, computerLabel(HaulScope.slot(haul.no)), 12, Ui.MUTED, false);
            Ui.detail(row, "Perkiraan neto 2 (−4%)", Domain.kg(CashEntry.estimatedNet2(haul.net)));
            Ui.detail(row, "Uang jalan", money(cash.get(haul.id), cashKnown));
            // Pinning expectedBid to the current business makes the single-trip load check that
            // the trip belongs to the same business.
            row.addView(Ui.action(this, "Lihat penimbangan", false, () -> { selected = haul.id; expectedBid = bid; screen(); load(); }));
        });
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // uid is not saved; onCreate takes it again from the intent or the current user.
        super.onSaveInstanceState(state); state.putBoolean("monthly", monthly);
        state.putString("date", date.toString()); state.putString("selected", selected);
        state.putString("business", expectedBid); state.putInt("haulSlot", selectedSlot);
    }
}
