/*
 * Builds an owner's report for one business and period by reading from the server on a single
 * background thread. It reads payments and payment entries in pages, fetches the parent receipts
 * the caller did not supply, and checks deletion audit events for those receipts. It then reads
 * outgoing cash entries and resolves each entry's device slot. forPeriod then cross-checks all of
 * this against the supplied receipts and settlements before building the Report. The alive
 * supplier is polled around the reads, so a session that ends mid-load fails the task with
 * CancellationException instead of returning stale data.
 */
package id.valvaria.pemilik;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import id.valvaria.sync.SyncBatches;
import id.valvaria.sync.SyncCollection;
import id.valvaria.sync.SyncDocument;
import id.valvaria.sync.SyncEngine;
import id.valvaria.sync.SyncQuery;
import id.valvaria.sync.SyncRef;
import id.valvaria.sync.SyncSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class ReportPayments implements Callable<Repository.Report> {
    /**
     * Shared single-thread executor, so report loads run one after another and the blocking
     * Tasks.await calls stay off the caller's thread.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final SyncRef business;
    private final List<Domain.Receipt> receipts;
    private final Map<String, Domain.Payment> settlement;
    private final Domain.Period period;
    /**
     * Polled by checkSession before and after reads; once it returns false, the current load stops
     * by throwing CancellationException.
     */
    private final BooleanSupplier alive;

    private ReportPayments(
            String businessId,
            Domain.Period period,
            BooleanSupplier alive,
            List<Domain.Receipt> receipts,
            Map<String, Domain.Payment> settlement
    ) {
        business = SyncEngine.collection(db, "businesses").document(businessId);
        this.period = period;
        this.alive = alive;
        this.receipts = receipts;
        this.settlement = settlement;
    }

    /**
     * The returned Task completes with call()'s Report or fails with whatever call() throws,
     * including cancellation and timeouts.
     */
    static Task<Repository.Report> load(
            String businessId,
            Domain.Period period,
            BooleanSupplier alive,
            List<Domain.Receipt> receipts,
            Map<String, Domain.Payment> settlement
    ) {
        return Tasks.call(WORKER, new ReportPayments(businessId, period, alive, receipts, settlement));
    }

    /**
     * Reads from the server only and waits up to 30 seconds; Tasks.await throws on timeout or
     * failure. The second check discards a result that arrived after the session ended.
     */
    private List<SyncDocument> read(SyncQuery query, SyncEngine.ReadSession session) throws Exception {
        checkSession();
        SyncSnapshot snapshot = Tasks.await(query.get(Source.SERVER, session), 30, TimeUnit.SECONDS);
        checkSession();
        return snapshot.getDocuments();
    }

    private void checkSession() {
        if (!alive.getAsBoolean()) throw new CancellationException("Sesi berubah.");
    }

    /**
     * Keyset pagination in pages of 200 ordered by paidAt, each page starting after the last
     * document of the one before. For example, 450 matches give pages of 200, 200 and 50. A final
     * page of exactly 200 costs one extra read that returns fewer and ends the loop. full chooses
     * the parser, and both collections append to the same list.
     */
    private void readPayments(String collection, boolean full, List<Domain.Payment> output) throws Exception {
        SyncQuery query = business.collection(collection)
                .orderBy("paidAt")
                .whereGreaterThanOrEqualTo("paidAt", new Timestamp(new Date(period.start)))
                .whereLessThan("paidAt", new Timestamp(new Date(period.end)))
                .limit(200);
        SyncEngine.ReadSession session = SyncEngine.paginationSession();
        SyncQuery page = query;
        while (true) {
            List<SyncDocument> docs = read(page, session);
            for (SyncDocument doc : docs) output.add(full ? Data.payment(doc) : Data.paymentEntry(doc));
            if (docs.size() < 200) return;
            page = query.startAfter(docs.get(docs.size() - 1));
        }
    }

    /**
     * Looks documents up by id in the batches produced by SyncBatches.partition; ids with no
     * document add nothing, so the result can be shorter than ids.
     */
    private List<SyncDocument> readById(String collection, List<String> ids) throws Exception {
        List<SyncDocument> output = new ArrayList<>();
        SyncCollection ref = business.collection(collection);
        SyncEngine.ReadSession session = SyncEngine.paginationSession();
        for (List<String> batch : SyncBatches.partition(ids)) {
            output.addAll(read(ref.whereIn(FieldPath.documentId(), batch), session));
        }
        return output;
    }

    /**
     * A single unpaged read over the period; only entries whose direction is "out" are kept.
     */
    private List<CashEntry> readCashEntries() throws Exception {
        SyncQuery query = business.collection("cashEntries")
                .orderBy("occurredAt")
                .whereGreaterThanOrEqualTo("occurredAt", new Timestamp(new Date(period.start)))
                .whereLessThan("occurredAt", new Timestamp(new Date(period.end)));
        List<CashEntry> output = new ArrayList<>();
        for (SyncDocument doc : read(query, SyncEngine.paginationSession())) {
            CashEntry entry = Data.cashEntry(doc);
            if ("out".equals(entry.direction)) output.add(entry);
        }
        return output;
    }

    /**
     * Resolves each distinct deviceUid once. The binding must belong to this business and hold a
     * slot from 1 to 10 as text: "10" matches the second alternative, while "0" and "11" are
     * rejected.
     */
    private Map<String, Integer> readCashSlots(List<CashEntry> entries) throws Exception {
        Map<String, Integer> output = new HashMap<>();
        for (CashEntry entry : entries) {
            if (output.containsKey(entry.deviceUid)) continue;
            checkSession();
            SyncRef ref = SyncEngine.collection(db, "deviceBindings").document(entry.deviceUid);
            SyncDocument device = null;
            // Any cache failure, including the 5-second timeout, is swallowed so that the server
            // read below serves as the fallback.
            try { device = Tasks.await(ref.get(Source.CACHE), 5, TimeUnit.SECONDS); } catch (Exception ignored) {}
            // Failures here propagate; a missing document still reaches the business check and
            // throws there.
            if (device == null || !device.exists()) device = Tasks.await(ref.get(Source.SERVER), 30, TimeUnit.SECONDS);
            checkSession();
            if (!device.exists() || !business.getId().equals(device.getString("businessId"))) {
                throw new IllegalStateException("Komputer mutasi saldo tidak cocok dengan usaha. Muat ulang.");
            }
            String slot = Data.text(device, "slot");
            if (!slot.matches("[1-9]|10")) throw new IllegalStateException("Slot mutasi saldo tidak valid. Muat ulang.");
            output.put(entry.deviceUid, Integer.parseInt(slot));
        }
        return output;
    }

    @Override
    public Repository.Report call() throws Exception {
        List<Domain.Payment> payments = new ArrayList<>();
        readPayments("payments", true, payments);
        readPayments("paymentEntries", false, payments);
        // Parents start as the caller's receipts, keyed by id; fetched receipts for orphan
        // payments are added below.
        Map<String, Domain.Receipt> parentReceipts = new HashMap<>();
        for (Domain.Receipt receipt : receipts) parentReceipts.put(receipt.id, receipt);
        // Insertion-ordered set, so a transaction id shared by several orphan payments is fetched
        // and audited only once.
        Set<String> missing = new LinkedHashSet<>();
        for (Domain.Payment payment : payments) {
            if (!parentReceipts.containsKey(payment.transactionId)) missing.add(payment.transactionId);
        }
        // Audit documents are looked up as "delete_" plus the receipt id, for both supplied and
        // missing receipts; any that exist mark that receipt as deleted.
        List<String> auditIds = new ArrayList<>();
        for (String id : parentReceipts.keySet()) auditIds.add("delete_" + id);
        for (String id : missing) auditIds.add("delete_" + id);
        // Missing receipts that are not found stay absent from parentReceipts, and forPeriod then
        // requires a deletion audit for them.
        for (SyncDocument doc : readById("transactions", new ArrayList<>(missing))) {
            Domain.Receipt receipt = Data.receipt(doc);
            parentReceipts.put(doc.getId(), receipt);
        }
        Set<String> deletedParents = new HashSet<>();
        for (SyncDocument doc : readById("auditEvents", auditIds)) {
            AuditEvent audit = Data.audit(doc);
            // Any audit document found under a delete_ id must be an operator receipt deletion;
            // anything else stops the report instead of being ignored.
            if (!"receipt_deleted".equals(audit.type) || !"operator_delete".equals(doc.getString("source"))) {
                throw new IllegalStateException("Audit tidak sesuai dengan nota pembayaran. Periksa riwayat penghapusan.");
            }
            deletedParents.add(audit.receiptId);
        }
        checkSession();
        List<CashEntry> cash = readCashEntries();
        Map<String, Integer> cashSlots = readCashSlots(cash);
        checkSession();
        return forPeriod(period, receipts, settlement, payments, parentReceipts, deletedParents, cash, cashSlots);
    }

    /**
     * Static and working only on its arguments apart from the timestamp; every consistency check
     * runs before the Report is built.
     */
    static Repository.Report forPeriod(
            Domain.Period period,
            List<Domain.Receipt> allReceipts,
            Map<String, Domain.Payment> allSettlement,
            List<Domain.Payment> allPayments,
            Map<String, Domain.Receipt> parentReceipts,
            Set<String> deletedParents,
            List<CashEntry> cash,
            Map<String, Integer> cashSlots
    ) {
        List<Domain.Receipt> active = new ArrayList<>();
        Map<String, Domain.Payment> activeSettlement = new HashMap<>();
        Set<String> expectedSettlement = new HashSet<>();
        // Receipts with a deletion audit are dropped. Each remaining receipt with a settlement
        // contributes the ids of its history items paid within the period, and those ids must all
        // turn up among the loaded payments.
        for (Domain.Receipt receipt : allReceipts) {
            if (deletedParents.contains(receipt.id)) continue;
            active.add(receipt);
            Domain.Payment settledPayment = allSettlement.get(receipt.id);
            if (settledPayment == null) continue;
            activeSettlement.put(receipt.id, settledPayment);
            for (Domain.Payment item : Domain.paymentHistory(settledPayment)) {
                if (period.contains(item.paidAt)) expectedSettlement.add(item.id);
            }
        }
        List<Domain.Payment> scopedPayments = new ArrayList<>();
        Set<String> seenPayments = new HashSet<>();
        for (Domain.Payment payment : allPayments) {
            // Checked before the deletion skip, so a payment id repeated across payments and
            // paymentEntries throws even when its receipt was deleted.
            if (!seenPayments.add(payment.id)) throw new IllegalArgumentException("Pembayaran duplikat dalam laporan.");
            if (deletedParents.contains(payment.transactionId)) continue;
            Domain.Receipt parent = parentReceipts.get(payment.transactionId);
            if (parent == null) {
                throw new IllegalStateException("Nota untuk pembayaran tidak ditemukan dan belum ada audit penghapusannya. Periksa sinkronisasi lalu muat ulang.");
            }
            payment.verify(parent);
            // Only payments whose receipt time and payment time both fall in the period are
            // matched against the expected set, and each match is removed. For example, if such a
            // payment p1 is not in the set, the load throws.
            boolean sameDayParent = period.contains(parent.secondAt) && period.contains(payment.paidAt);
            if (sameDayParent && !expectedSettlement.remove(payment.id)) {
                throw new IllegalStateException("Data nota atau pembayaran berubah saat ringkasan dimuat. Muat ulang.");
            }
            scopedPayments.add(payment);
        }
        // Ids left over are in-period settlement history that the payment reads never returned.
        if (!expectedSettlement.isEmpty()) {
            throw new IllegalStateException("Data nota atau pembayaran berubah saat ringkasan dimuat. Muat ulang.");
        }
        SlotScope.verifyCashSlots(cash, cashSlots);
        // The summary uses only active receipts and settlements; parentReceipts still holds
        // receipts fetched for payments whose parent was later deleted.
        return new Repository.Report(
                active,
                activeSettlement,
                Domain.summarize(period, active, cash, activeSettlement),
                scopedPayments,
                parentReceipts,
                System.currentTimeMillis(),
                cash,
                cashSlots
        );
    }
}
