/*
 * Adds an owner panel for one cash device: a button that records a balance top-up in the business
 * ledger, and a switch for whether the operator may add balance. The constructor builds views into
 * two layouts and calls load, which reads the device's cashClients document from the server,
 * checks protocol and slot, then reads cashPermissions and renders the switch. Toggling writes the
 * permission in a transaction and reloads. The dialog's confirmed amount goes through credit and
 * creditOnce, which append a ledger entry and advance the owner count. The painting and working
 * flags keep programmatic toggles and in-flight writes from causing writes or stale renders.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;

import id.valvaria.chat.ChatApi;
import id.valvaria.sync.SyncReadMetrics;
import id.valvaria.sync.SyncWrites;

import java.util.Objects;
import java.util.UUID;

final class OwnerFunding {
    private final Activity activity;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final String bid, slot, uid, label, ownerUid;
    private final DocumentReference client, policy, target;
    private final CollectionReference ledger;
    private final SharedPreferences draft;
    private final String key;
    private final Switch toggle;
    private final Button add, retry;
    private final TextView permission, note;
    /**
     * painting is true only while render sets the switch from server data, so the change listener
     * does not write it back; working is true while a transaction runs, so toggles and finishing
     * reads are ignored; firstFunding is set from ownerCount == 0 at render time and read by the
     * dialog.
     */
    private boolean painting, working, firstFunding;

    private OwnerFunding(Activity activity, LinearLayout layout, LinearLayout access,
            String businessId, String deviceSlot, String deviceUid, String deviceLabel,
            String dashboard) {
        this.activity = activity;
        bid = businessId;
        slot = deviceSlot;
        uid = deviceUid;
        label = deviceLabel == null ? "Komputer" : deviceLabel;
        ownerUid = dashboard;
        DocumentReference business = db.collection("businesses").document(businessId);
        client = business.collection("cashClients").document(deviceUid);
        policy = business.collection("cashPermissions").document(deviceUid);
        target = business.collection("deviceSlots").document(deviceSlot);
        ledger = business.collection("cashEntries");
        draft = activity.getSharedPreferences("ownerFundingDrafts", Context.MODE_PRIVATE);
        // Prefix for the draft preference keys, unique per dashboard, business and device; for
        // dashboard "u1", business "b1" and device "d1" the amount is stored under
        // "u1/b1/d1/amount".
        key = dashboard + "/" + businessId + "/" + deviceUid + "/";
        Ui.gap(layout, 12);
        add = Ui.action(activity, "Tambah saldo", true, this::dialog);
        add.setContentDescription("Tambah saldo untuk " + label + ", slot " + deviceSlot);
        layout.addView(add, new LinearLayout.LayoutParams(-1, -2));
        note = Ui.text(layout, "", 13, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(activity, 6), 0, 0);
        retry = Ui.action(activity, "Periksa lagi", false, this::load);
        layout.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        Ui.gap(access, 8);
        toggle = new Switch(activity);
        toggle.setText("Izinkan operator menambah saldo");
        toggle.setMinHeight(Ui.dp(activity, 48));
        access.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        permission = Ui.text(access, "", 13, Ui.MUTED, false);
        // Only user changes reach saveToggle; changes made by render or while a write is running
        // are dropped here.
        toggle.setOnCheckedChangeListener((view, checked) -> {
            if (!painting && !working) saveToggle(checked);
        });
        load();
    }
    static void show(Activity activity, LinearLayout layout, LinearLayout access,
            String businessId, String deviceSlot, String deviceUid, String deviceLabel,
            String dashboard) {
        new OwnerFunding(activity, layout, access, businessId, deviceSlot, deviceUid,
                deviceLabel, dashboard);
    }

    private boolean attached() {
        return !activity.isDestroyed() && toggle.isAttachedToWindow();
    }
    private void enabled(boolean on) {
        toggle.setEnabled(on);
        add.setEnabled(on);
        add.setAlpha(on ? 1f : .5f);
    }
    /**
     * A missing or non-numeric ownerCount counts as zero, which the rest of the class treats as
     * "no owner top-up yet".
     */
    private long count(DocumentSnapshot snapshot) {
        Long value = snapshot.getLong("ownerCount");
        return value == null ? 0 : value;
    }

    /**
     * Called only after both server reads succeed; it re-enables the controls and hides the
     * loading note and retry button.
     */
    private void render(boolean allowed, long count) {
        painting = true;
        // Without the painting flag this call would fire the listener and save the value just
        // read.
        toggle.setChecked(allowed);
        painting = false;
        enabled(true);
        firstFunding = count == 0;
        note.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        permission.setVisibility(firstFunding ? View.VISIBLE : View.GONE);
        permission.setText("Pengisian pertama dari HP akan menonaktifkan izin ini.");
    }
    private void availability(String message, boolean allowRetry) {
        note.setText(message);
        note.setVisibility(View.VISIBLE);
        retry.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
    }

    private void load() {
        enabled(false);
        availability("Memeriksa akses tambah saldo…", false);
        // Source.SERVER skips the local cache, so funding is offered only on a document confirmed
        // by the server; offline this fails and the retry button is shown.
        SyncReadMetrics.get(client, Source.SERVER).addOnCompleteListener(task -> {
            // A write that started meanwhile calls load itself when it finishes, so this older
            // result is discarded.
            if (!attached() || working) return;
            if (!task.isSuccessful()) {
                availability("Akses tambah saldo belum dapat diperiksa.", true);
                return;
            }
            // A missing protocol gives null and fails the equality, so a device that never
            // published protocol 1 for this exact slot gets the controls hidden, while retry stays
            // available.
            if (!Objects.equals(task.getResult().getLong("protocol"), 1L)
                    || !slot.equals(task.getResult().getString("slot"))) {
                toggle.setVisibility(View.GONE);
                permission.setVisibility(View.GONE);
                add.setVisibility(View.GONE);
                availability("Tambah saldo dari aplikasi timbang. Untuk mengisi dari HP, "
                        + "perbarui komputer ke versi 0.2.52 atau lebih baru dan "
                        + "tunggu sinkronisasi.", true);
                return;
            }
            toggle.setVisibility(View.VISIBLE);
            add.setVisibility(View.VISIBLE);
            loadPolicy();
        });
    }
    private void loadPolicy() {
        SyncReadMetrics.get(policy, Source.SERVER).addOnCompleteListener(task -> {
            if (!attached() || working) return;
            if (!task.isSuccessful()) {
                availability("Izin tambah saldo belum dapat dibaca.", true);
                return;
            }
            DocumentSnapshot snapshot = task.getResult();
            // A missing permission document means the operator is allowed; an existing one is
            // allowed only when its allowed field is exactly true.
            boolean allowed = !snapshot.exists() || Boolean.TRUE.equals(snapshot.getBoolean("allowed"));
            render(allowed, count(snapshot));
        });
    }

    /**
     * Builds the full permission document written with set, so every field is replaced; a null
     * lastEntry is stored as an empty string.
     */
    private java.util.Map<String, Object> policyData(boolean allowed, long count, String lastEntry) {
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("slot", slot);
        data.put("allowed", allowed);
        data.put("ownerCount", count);
        data.put("lastEntryId", lastEntry == null ? "" : lastEntry);
        data.put("updatedAt", FieldValue.serverTimestamp());
        return data;
    }

    /**
     * Thrown inside a transaction, this aborts it so nothing is written when the slot is inactive
     * or now holds another device.
     */
    private void verifyTarget(DocumentSnapshot snapshot) {
        if (!Boolean.TRUE.equals(snapshot.getBoolean("active"))
                || !uid.equals(snapshot.getString("deviceUid"))) {
            throw new IllegalStateException("Komputer pada slot ini sudah berubah. "
                    + "Muat ulang daftar komputer.");
        }
    }

    /**
     * The transaction reads both documents before its single write and keeps ownerCount and
     * lastEntryId, so only allowed changes.
     */
    private void saveToggle(boolean allowed) {
        working = true;
        enabled(false);
        SyncWrites.runTransaction(db, transaction -> {
            verifyTarget(transaction.get(target));
            DocumentSnapshot current = transaction.get(policy);
            transaction.set(policy, policyData(allowed, count(current),
                    current.getString("lastEntryId")));
            return null;
        }).addOnCompleteListener(task -> {
            working = false;
            if (!attached()) return;
            if (!task.isSuccessful()) Toast.makeText(activity,
                    "Izin belum tersimpan. Periksa koneksi dan masa aktif.", Toast.LENGTH_LONG).show();
            // Reloads on success and failure alike, so the switch always ends up showing the
            // server value rather than the unsaved user choice.
            load();
        });
    }
    /**
     * The task's value is true when a new entry was written and false when an identical entry with
     * this ID already existed; failures other than a permission denial are passed through
     * unchanged.
     */
    private Task<Boolean> credit(String entryId, long amount, String description) {
        Task<Boolean> firstAttempt = creditOnce(entryId, amount, description);
        return firstAttempt.continueWithTask(task -> {
            Exception failure = task.getException();
            if (!task.isSuccessful()
                    && failure instanceof FirebaseFirestoreException
                    && ((FirebaseFirestoreException) failure).getCode()
                            == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                // A permission denial is retried once; an entry already written is matched by its ID.
                return creditOnce(entryId, amount, description);
            }
            return task;
        });
    }
    private Task<Boolean> creditOnce(String entryId, long amount, String description) {
        DocumentReference entry = ledger.document(entryId);
        return SyncWrites.runTransaction(db, transaction -> {
            // An existing entry under this ID means an earlier attempt was committed; it must
            // match device, role, amount and description, otherwise the ID is refused, and a match
            // returns false without writing again.
            DocumentSnapshot existing = transaction.get(entry);
            if (existing.exists()) {
                if (!uid.equals(existing.getString("deviceUid"))
                        || !"owner".equals(existing.getString("fundingRole"))
                        || !Objects.equals(amount, existing.getLong("amountRp"))
                        || !description.equals(existing.getString("description")))
                    throw new IllegalStateException("Identitas permintaan sudah digunakan.");
                return false;
            }
            // Every read happens here, before any set below, as Firestore transactions require.
            verifyTarget(transaction.get(target));
            DocumentSnapshot permissionSnapshot = transaction.get(policy);
            DocumentSnapshot client = transaction.get(this.client);
            String openingId = client.getString("openingId");
            if (!Objects.equals(client.getLong("protocol"), 1L)
                    || !slot.equals(client.getString("slot")) || openingId == null)
                throw new IllegalStateException("Komputer belum siap menerima saldo pemilik.");
            DocumentReference opening = ledger.document(openingId);
            DocumentSnapshot openingEntry = transaction.get(opening);
            long sequence = count(permissionSnapshot);
            String previousOwner = permissionSnapshot.getString("lastEntryId");
            if (previousOwner == null) previousOwner = "";
            // The first owner top-up always stores allowed false: with ownerCount 0 the operator
            // permission turns off and the count becomes 1; with ownerCount 3 and allowed true it
            // stays on and the count becomes 4.
            boolean allowed = sequence > 0 && Boolean.TRUE.equals(permissionSnapshot.getBoolean("allowed"));
            java.util.Map<String, Object> data = new java.util.HashMap<>();
            data.put("deviceUid", uid);
            data.put("slot", slot);
            data.put("fundingRole", "owner");
            // addExact throws on overflow, which aborts the transaction instead of storing a
            // wrapped sequence.
            data.put("ownerSequence", Math.addExact(sequence, 1L));
            // Each entry points at the previous owner entry taken from lastEntryId, and the policy
            // write below makes this entry the new tail, so owner entries form a back-linked
            // chain.
            data.put("previousOwnerEntry", previousOwner);
            data.put("kind", "topup");
            data.put("category", "topup");
            data.put("direction", "in");
            data.put("sourceId", "owner_" + entryId);
            data.put("staffName", "Pemilik");
            data.put("amountRp", amount);
            data.put("description", description);
            data.put("occurredAt", FieldValue.serverTimestamp());
            data.put("recordedAt", FieldValue.serverTimestamp());
            // A missing opening entry is only accepted before any owner top-up; it is then created
            // with a zero amount under the openingId published by the device.
            if (!openingEntry.exists()) {
                if (sequence != 0) throw new IllegalStateException("Riwayat saldo awal belum lengkap.");
                java.util.Map<String, Object> initialEntry = new java.util.HashMap<>();
                initialEntry.put("deviceUid", uid);
                initialEntry.put("slot", slot);
                initialEntry.put("fundingRole", "owner_opening");
                initialEntry.put("kind", "opening");
                initialEntry.put("category", "opening");
                initialEntry.put("direction", "in");
                initialEntry.put("amountRp", 0L);
                initialEntry.put("sourceId", "opening_" + openingId);
                initialEntry.put("staffName", "Pemilik");
                initialEntry.put("description",
                        "Saldo awal sebelum pengisian pertama oleh pemilik");
                initialEntry.put("recordedAt", FieldValue.serverTimestamp());
                initialEntry.put("occurredAt", FieldValue.serverTimestamp());
                transaction.set(opening, initialEntry);
            }
            transaction.set(entry, data);
            transaction.set(policy, policyData(allowed, sequence + 1L, entryId));
            return true;
        });
    }

    private void dialog() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels from the display density; top padding is half of that.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        content.setPadding(padding, padding / 2, padding, 0);
        Ui.text(content, label + " · Slot " + slot, 16, Ui.INK, true);
        Ui.text(content, "Catat nominal yang diserahkan untuk komputer ini. "
                + "Komputer akan menerima mutasi saat tersambung.", 14, Ui.MUTED, false);
        if (firstFunding) {
            Ui.gap(content, 6);
            Ui.text(content, "Pengisian pertama akan menonaktifkan izin tambah saldo operator untuk komputer ini.", 13, Ui.AMBER, false);
        }
        EditText amount = new EditText(activity);
        amount.setSingleLine(true);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setHint("Nominal rupiah");
        amount.setText(draft.getString(key + "amount", ""));
        content.addView(amount);
        EditText details = new EditText(activity);
        details.setSingleLine(true);
        details.setHint("Keterangan");
        details.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        details.setText(draft.getString(key + "description", "Tambahan saldo dari pemilik"));
        content.addView(details);
        TextView status = Ui.text(content, "", 13, Ui.MUTED, false);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Tambah saldo")
                .setView(scroll)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Simpan", null)
                .create();
        // The click handler is attached after show so that validation failures keep the dialog
        // open instead of letting the builder's button dismiss it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    long value;
                    try { value = Long.parseLong(amount.getText().toString().trim()); }
                    catch (NumberFormatException ignoredValue) { value = 0; }
                    if (value < 1 || value > 9_000_000_000_000L) {
                        amount.setError("Masukkan Rp1 sampai Rp9.000.000.000.000.");
                        return;
                    }
                    String desc = details.getText().toString().trim();
                    if (desc.isEmpty()) {
                        details.setError("Isi keterangan mutasi.");
                        return;
                    }
                    String stringValue = Long.toString(value);
                    String entryId;
                    // The stored ID is reused only when amount and description equal the draft, so
                    // resubmitting an unconfirmed attempt lets creditOnce find it; "050000"
                    // becomes "50000" and still matches a draft of "50000", while any change gets
                    // a fresh ID.
                    if (stringValue.equals(draft.getString(key + "amount", ""))
                            && desc.equals(draft.getString(key + "description", "")))
                        entryId = draft.getString(key + "id", UUID.randomUUID().toString());
                    else entryId = UUID.randomUUID().toString();
                    // commit writes synchronously, so the ID is stored before the transaction
                    // starts and survives if the app stops mid-request.
                    draft.edit().putString(key + "id", entryId)
                            .putString(key + "amount", stringValue)
                            .putString(key + "description", desc)
                            .commit();
                    working = true;
                    enabled(false);
                    dialog.setCancelable(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    amount.setEnabled(false);
                    details.setEnabled(false);
                    status.setText("Menunggu konfirmasi server…");
                    credit(entryId, value, desc).addOnCompleteListener(task -> {
                        working = false;
                        // The draft is cleared only after the server confirms, even if the
                        // activity is already gone.
                        if (task.isSuccessful()) {
                            draft.edit().remove(key + "id").remove(key + "amount")
                                    .remove(key + "description").apply();
                            // The signal is sent only for a newly written entry, and a
                            // RuntimeException from posting it does not change the saved outcome.
                            if (Boolean.TRUE.equals(task.getResult())) {
                                try {
                                    java.util.Map<String, Object> signal = new java.util.HashMap<>();
                                    signal.put("businessId", bid);
                                    signal.put("deviceUid", uid);
                                    ChatApi.post("/v1/funding/signal", ownerUid,
                                            new org.json.JSONObject(signal));
                                } catch (RuntimeException ignoredSignal) { }
                            }
                        }
                        if (activity.isDestroyed()) return;
                        if (task.isSuccessful()) {
                            dialog.dismiss();
                            Toast.makeText(activity, "Saldo tersimpan untuk Komputer "
                                    + slot, Toast.LENGTH_LONG).show();
                            if (attached()) load();
                            return;
                        }
                        // On failure the inputs are unlocked with the same values, so pressing
                        // Simpan again reuses the entry ID.
                        if (attached()) load();
                        dialog.setCancelable(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        amount.setEnabled(true);
                        details.setEnabled(true);
                        status.setText("Saldo belum terkonfirmasi. Periksa koneksi dan slot. "
                                + "Ulangi isian yang sama untuk memeriksa pengiriman ini.");
                    });
                }));
        dialog.show();
    }
}
