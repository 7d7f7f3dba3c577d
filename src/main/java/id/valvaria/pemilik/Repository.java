/*
 * Loads and changes one owner's business data in Firestore through the SyncEngine and SyncWrites
 * wrappers, and builds every cache key from the signed-in UID plus the business id. Inbox pages,
 * read markers, device lists, the cash ledger and financial reports all go through cached(). It
 * captures sessionVersion when a load starts, so a load begun before a sign-in change or cache
 * clear ends in cancellation instead of returning another session's data. Reports can also use an
 * optional disk cache, which one background executor touches in order. They are guarded by ticket
 * objects and by the financial, cash and debt counters, which observeTransactions bumps when a
 * snapshot listener sees different data. Report loads page through completed receipts 200 at a
 * time, then check payments, installments and balances batch by batch before ReportPayments or the
 * debt summary builds the result.
 */
package id.valvaria.pemilik;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import id.valvaria.sync.SyncBatches;
import id.valvaria.sync.SyncCollection;
import id.valvaria.sync.SyncDocument;
import id.valvaria.sync.SyncEngine;
import id.valvaria.sync.SyncQuery;
import id.valvaria.sync.SyncReadMetrics;
import id.valvaria.sync.SyncRef;
import id.valvaria.sync.SyncSnapshot;
import id.valvaria.sync.SyncWrites;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class Repository {
    /**
     * A cached cash ledger at least this old (900,000 ms) is reloaded by cashEntries even without
     * force.
     */
    private static final long CASH_MAX_AGE_MS = 15L * 60L * 1_000L;
    /**
     * Freshness limit used by fresh() for the debt report and for any period ending after the
     * start of today in WIB.
     */
    private static final long REPORT_MAX_AGE_MS = 5L * 60L * 1_000L;
    /**
     * Freshness limit for periods that end at or before the start of today in WIB, since their
     * receipts fall entirely in the past.
     */
    private static final long HISTORICAL_REPORT_MAX_AGE_MS = 24L * 60L * 60L * 1_000L;
    /**
     * Static and single-threaded, so disk reads, writes and clears from every instance run one at
     * a time in the order they were queued. A clear queued at sign-out therefore runs after any
     * write queued before it.
     */
    private static final Executor CACHE_IO = Executors.newSingleThreadExecutor();
    public final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Dated reports, keyed by scope plus "report/start/end". Cleared on every financial change.
     */
    private final SessionCache reports = new SessionCache(6);
    /**
     * Holds only the all-period debt report, keyed by scope plus "debts". Cleared on changes other
     * than cash entries.
     */
    private final SessionCache debtReports = new SessionCache(1);
    /**
     * Inbox pages, keyed by scope plus either an after-cursor id or a slot and cursor id.
     */
    private final SessionCache pages = new SessionCache(128);
    /**
     * Read state per message, keyed by scope plus message id.
     */
    private final SessionCache reads = new SessionCache(8_192);
    /**
     * Device info, keyed by scope alone, so each owner and business pair has one entry.
     */
    private final SessionCache devices = new SessionCache(4);
    /**
     * Cash ledger, keyed by scope plus "cash".
     */
    private final SessionCache ledger = new SessionCache(4);
    /**
     * One identity object per report key. A report load stays current only while the map still
     * holds the object it captured. Removing the key (forced reload or invalidateFinancial)
     * therefore makes older loads fail their current check. Concurrent because task callbacks read
     * it off the caller's thread.
     */
    private final Map<String, Object> reportTickets = new ConcurrentHashMap<>();
    /**
     * Null when built without a directory. Every disk read, write and clear is then skipped, and
     * previews come only from memory.
     */
    private final ReportDiskCache disk;
    /**
     * Bumped by clearMemoryCache. Loads compare it with the value captured at their start and
     * cancel on a mismatch.
     */
    private volatile long sessionVersion;
    /**
     * Bumped on every watched change. Guards dated reports only.
     */
    private volatile long financialVersion;
    /**
     * Bumped only for cashEntries changes. Guards the cash ledger load.
     */
    private volatile long cashVersion;
    /**
     * Bumped for every watched source except cashEntries. Guards the debt report, so a cash-only
     * change leaves a running debt load alone.
     */
    private volatile long debtVersion;
    /**
     * UID that the current cache contents belong to, or empty when signed out. Read and written
     * only inside synchronized methods.
     */
    private String cacheUid = "";
    /**
     * Last document data seen per listener key (scope plus source name). Lets observeTransactions
     * tell a real data change from a repeated or metadata-only snapshot.
     */
    private final Map<String, Map<String, Map<String, Object>>> watchRows = new HashMap<>();

    Repository(File cacheDirectory) {
        disk = cacheDirectory == null ? null : new ReportDiskCache(cacheDirectory);
        // Because of this listener, a sign-in or sign-out clears the caches even if no repository
        // method is called afterwards.
        auth.addAuthStateListener(value -> syncOwner());
    }

    public Repository() {
        this(null);
    }

    /**
     * Called from the auth listener and at the start of scope() and resolve(), so keyed access
     * always sees caches that belong to the current user. Example transitions: "" to "u1" clears
     * memory but keeps disk, while "u1" to "u2" or "u1" to "" also queues a disk clear.
     */
    private synchronized void syncOwner() {
        String next = auth.getCurrentUser() == null ? "" : auth.getCurrentUser().getUid();
        if (next.equals(cacheUid)) return;
        // True only for a move from signed out to signed in. A direct switch between two UIDs is
        // not a reopening.
        boolean reopened = cacheUid.isEmpty() && !next.isEmpty();
        clearMemoryCache();
        cacheUid = next;
        // Metrics are unbound on every owner change. resolve binds them again once the profile and
        // business checks pass.
        SyncReadMetrics.bind(null, "");
        // The disk cache survives only a first sign-in after an empty session.
        if (!reopened && disk != null) CACHE_IO.execute(disk::clear);
    }

    /**
     * Only called while holding the instance lock. The version bump at the end makes every
     * in-flight cached load cancel when it completes.
     */
    private void clearMemoryCache() {
        reportTickets.clear();
        reports.clear();
        debtReports.clear();
        pages.clear();
        reads.clear();
        devices.clear();
        ledger.clear();
        // With watchRows emptied, the first snapshot per source after a clear only records a
        // baseline and does not invalidate anything.
        watchRows.clear();
        sessionVersion++;
    }

    /**
     * Full reset of memory and disk that does not depend on a change of user, unlike syncOwner.
     */
    public synchronized void clearCache() {
        clearMemoryCache();
        if (disk != null) CACHE_IO.execute(disk::clear);
    }

    /**
     * Builds the key prefix "uid/businessId/", for example "u1/b9/" for UID "u1" and business
     * "b9". syncOwner runs first, so a key is never built from a UID whose stale caches have not
     * been cleared.
     */
    private String scope(String businessId) {
        syncOwner();
        return cacheUid + "/" + businessId + "/";
    }

    /**
     * The cache receives the key, the force flag and a loader that turns the supplied Task into a
     * CompletableFuture. That future fails with cancellation if the session changed before the
     * Task finished. The future the cache returns is checked again against this call's version, so
     * a result from an older session is never handed out. The cast to T is unchecked: each key
     * must always be used with one result type.
     */
    private <T> Task<T> cached(SessionCache cache, String key, boolean force, Supplier<Task<T>> supply) {
        long version = sessionVersion;
        CompletableFuture<Object> future = cache.get(key, force, () -> {
            CompletableFuture<Object> result = new CompletableFuture<>();
            // Runnable::run runs the completion listener inline on the thread that finished the
            // task, with no hop to the main thread.
            supply.get().addOnCompleteListener(Runnable::run, done -> {
                if (version != sessionVersion) result.completeExceptionally(new java.util.concurrent.CancellationException("Sesi berubah."));
                else if (done.isSuccessful()) result.complete(done.getResult());
                else result.completeExceptionally(done.getException() == null ? new java.util.concurrent.CancellationException() : done.getException());
            });
            return result;
        });
        // trySet is used so that a second attempt to complete the source is ignored instead of
        // throwing.
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        future.whenComplete((value, error) -> {
            if (version != sessionVersion) source.trySetException(new java.util.concurrent.CancellationException("Sesi berubah."));
            else if (error == null) source.trySetResult((T) value);
            else source.trySetException(error instanceof Exception ? (Exception) error : new IllegalStateException(error));
        });
        return source.getTask();
    }

    /**
     * All business data lives under businesses/{id}. collection() nests a named subcollection
     * under it.
     */
    private SyncRef business(String id) { return SyncEngine.collection(db, "businesses").document(id); }
    private SyncCollection collection(String businessId, String name) { return business(businessId).collection(name); }

    /**
     * Makes two server reads. ownerProfiles/{uid} gives the businessId and display name, then the
     * business document is loaded. The method fails when there is no user, the profile is missing,
     * the business is missing, or the business's ownerUid is not this UID.
     */
    public Task<Data.Business> resolve() {
        syncOwner();
        if (auth.getCurrentUser() == null) {
            return Tasks.forException(new IllegalStateException("Silakan login dahulu."));
        }
        String uid = auth.getCurrentUser().getUid();
        return SyncEngine.collection(db, "ownerProfiles").document(uid).get(Source.SERVER).continueWithTask(task -> {
            if (!task.isSuccessful()) throw task.getException();
            SyncDocument profile = task.getResult();
            if (!profile.exists()) throw new IllegalStateException(
                    "Akun sudah ada, tetapi belum ditautkan ke usaha. Minta penyedia mendaftarkan UID akun ini melalui Admin Bos Sawit.");
            String businessId = Data.text(profile, "businessId");
            String name = Data.text(profile, "displayName");
            return business(businessId).get(Source.SERVER).continueWith(businessTask -> {
                if (!businessTask.isSuccessful()) throw businessTask.getException();
                if (!businessTask.getResult().exists()) throw new IllegalStateException("Usaha tidak ditemukan.");
                Data.Business business = new Data.Business(businessTask.getResult(), name);
                if (!uid.equals(business.ownerUid)) throw new IllegalStateException("Akun tidak cocok dengan pemilik usaha.");
                // Binds metrics only if the same user is still signed in when the reads finish, so
                // a sign-out during the reads does not bind the old user.
                if (auth.getCurrentUser() != null && uid.equals(auth.getCurrentUser().getUid()))
                    SyncReadMetrics.bind(uid, businessId);
                return business;
            });
        });
    }

    /**
     * Base query shared by inbox pages, the inbox watch and the report and debt loads: completed
     * transactions only, newest secondAt first.
     */
    private SyncQuery completed(String businessId) {
        return collection(businessId, "transactions")
                .whereEqualTo("status", "completed")
                .orderBy("secondAt", SyncQuery.Direction.DESCENDING);
    }

    /**
     * Unfiltered pages of up to 50. The key names the cursor document, for example "u1/b9/first"
     * or "u1/b9/after/abc". Force is never set, so a page is reused until refreshInbox drops it.
     */
    public Task<SyncSnapshot> inbox(String businessId, SyncDocument after) {
        String key = scope(businessId) + (after == null ? "first" : "after/" + after.getId());
        return cached(pages, key, false, () -> {
            SyncQuery query = completed(businessId).limit(50);
            if (after != null) query = query.startAfter(after);
            return query.get(Source.SERVER);
        });
    }

    /**
     * Slot-filtered pages. The slot number is part of the key, so slots never share pages. The
     * scan is handed a check on the version captured here, so a sign-in change stops it between
     * batches.
     */
    public Task<InboxPage> inbox(String businessId, int slot, SyncDocument after) {
        String key = scope(businessId) + "slot/" + slot + "/" + (after == null ? "first" : "after/" + after.getId());
        long version = sessionVersion;
        return cached(pages, key, false, () ->
                scanInbox(businessId, slot, after, new ArrayList<>(), () -> version == sessionVersion));
    }

    /**
     * Reads batches of 200 completed receipts and keeps those whose receiptNo maps to the
     * requested slot. It stops at 50 kept documents or at a short batch. The documents list is
     * shared across the recursive calls. The cursor is the last document examined, not the last
     * one kept, so the next page resumes right after the stopping point.
     */
    private Task<InboxPage> scanInbox(
            String businessId,
            int slot,
            SyncDocument after,
            List<SyncDocument> documents,
            BooleanSupplier active) {
        if (!active.getAsBoolean()) return Tasks.forException(new java.util.concurrent.CancellationException("Sesi berubah."));
        SyncQuery query = completed(businessId).limit(200);
        if (after != null) query = query.startAfter(after);
        return query.get(Source.SERVER).continueWithTask(task -> {
            if (!active.getAsBoolean()) throw new java.util.concurrent.CancellationException("Sesi berubah.");
            if (!task.isSuccessful()) throw task.getException();
            List<SyncDocument> snapshot = task.getResult().getDocuments();
            SyncDocument lastReader = after;
            for (int index = 0; index < snapshot.size(); index++) {
                lastReader = snapshot.get(index);
                if (SlotScope.slot(lastReader.getString("receiptNo")) == slot) documents.add(lastReader);
                // Example: the 50th match at index 119 of a full 200-document batch gives cursor =
                // document 119 and more = true. The 50th match at the last index of a 150-document
                // batch gives more = false, because nothing follows it and the batch was short.
                if (documents.size() == 50) return Tasks.forResult(new InboxPage(
                        documents,
                        lastReader,
                        index + 1 < snapshot.size() || snapshot.size() == 200));
            }
            // A short batch means the server has no more results. The page may then hold fewer
            // than 50 documents, even none, and the cursor stays at `after` when the batch is
            // empty.
            if (snapshot.size() < 200) return Tasks.forResult(new InboxPage(documents, lastReader, false));
            // A full batch with fewer than 50 matches continues from its last document, so one
            // page can cost several reads.
            return scanInbox(businessId, slot, lastReader, documents, active);
        });
    }

    /**
     * This key must match the one inbox(businessId, slot, after) builds when after is null.
     */
    public long inboxLoadedAt(String businessId, int slot) {
        return pages.loadedAt(scope(businessId) + "slot/" + slot + "/first");
    }

    /**
     * Prefix invalidation drops every cached page (all slots and cursors) and every read state for
     * this owner and business.
     */
    public void refreshInbox(String businessId) {
        String prefix = scope(businessId);
        pages.invalidatePrefix(prefix);
        reads.invalidatePrefix(prefix);
    }

    /**
     * Map equality compares document data only. A snapshot that differs only in metadata
     * (listeners ask for MetadataChanges.INCLUDE) therefore counts as unchanged. The first
     * snapshot for a key just stores a baseline and returns false. Any later difference in ids or
     * data invalidates caches and returns true.
     */
    synchronized boolean observeTransactions(String businessId, String source, QuerySnapshot snapshot) {
        String key = scope(businessId) + source;
        Map<String, Map<String, Object>> next = new HashMap<>();
        for (DocumentSnapshot item : snapshot.getDocuments()) next.put(item.getId(), item.getData());
        Map<String, Map<String, Object>> previous = watchRows.put(key, next);
        if (previous != null && !previous.equals(next)) {
            invalidateFinancial(businessId, source);
            return true;
        }
        return false;
    }

    private void freshFinancialReads(String businessId, boolean cash) {
        String base = "businesses/" + businessId + "/";
        SyncEngine.refreshPaths(base + "transactions", base + "payments", base + "paymentEntries",
                base + "paymentBalances", base + "auditEvents");
        if (cash) SyncEngine.refreshPaths(base + "cashEntries");
    }

    /**
     * Every dated report and ticket is dropped. Debt tickets are kept, but a debtVersion bump
     * still makes running debt loads fail their current check.
     */
    private void invalidateFinancial(String businessId, String source) {
        financialVersion++;
        reports.clear();
        // Dated report loads in flight lose their ticket here and cancel when they next check it.
        reportTickets.keySet().removeIf(key -> !key.endsWith("/debts"));
        String base = "businesses/" + businessId + "/";
        if ("cashEntries".equals(source)) {
            cashVersion++;
            ledger.clear();
            SyncEngine.refreshPaths(base + source);
        } else {
            debtVersion++;
            debtReports.clear();
            // "inbox" and "updates" are source names for listeners on transactions, so they map to
            // that path. Any other source is used as the collection name directly. Example:
            // "paymentBalances" refreshes paymentBalances and also paymentEntries.
            String collection = "inbox".equals(source) || "updates".equals(source) ? "transactions" : source;
            SyncEngine.refreshPaths(base + collection);
            if ("paymentBalances".equals(collection)) SyncEngine.refreshPaths(base + "paymentEntries");
        }
    }

    /**
     * Listens only to the newest document by orderField, so observeTransactions sees a change
     * whenever that top document changes.
     */
    ListenerRegistration watchFinancial(
            String businessId,
            String collection,
            String orderField,
            EventListener<QuerySnapshot> listener) {
        return collection(businessId, collection).orderBy(orderField, SyncQuery.Direction.DESCENDING)
                .limit(1).addSnapshotListener(MetadataChanges.INCLUDE, listener);
    }

    /**
     * Load time of the unfiltered first inbox page. Zero or another sentinel comes from
     * SessionCache when nothing is cached.
     */
    public long inboxLoadedAt(String businessId) {
        return pages.loadedAt(scope(businessId) + "first");
    }

    /**
     * The 20 most recently updated transactions of any status, not just completed ones.
     */
    public ListenerRegistration watch(String businessId, EventListener<QuerySnapshot> listener) {
        return collection(businessId, "transactions").orderBy("updatedAt", SyncQuery.Direction.DESCENDING)
                .limit(20).addSnapshotListener(MetadataChanges.INCLUDE, listener);
    }

    /**
     * The 20 newest completed receipts, the same order as the inbox pages.
     */
    public ListenerRegistration watchInbox(String businessId, EventListener<QuerySnapshot> listener) {
        return completed(businessId).limit(20).addSnapshotListener(MetadataChanges.INCLUDE, listener);
    }

    /**
     * Audit pages of up to 50, newest createdAt first, read from the server with no caching. The
     * caller passes the last document of the previous page.
     */
    public Task<SyncSnapshot> audits(String businessId, SyncDocument after) {
        SyncQuery query = collection(businessId, "auditEvents")
                .orderBy("createdAt", SyncQuery.Direction.DESCENDING)
                .limit(50);
        if (after != null) query = query.startAfter(after);
        return query.get(Source.SERVER);
    }

    /**
     * Single-document server reads with no caching. The returned document may not exist.
     */
    public Task<SyncDocument> audit(String businessId, String id) {
        return collection(businessId, "auditEvents").document(id).get(Source.SERVER);
    }

    public Task<SyncDocument> receipt(String businessId, String id) {
        return collection(businessId, "transactions").document(id).get(Source.SERVER);
    }

    public Task<SyncDocument> payment(String businessId, String id) {
        return collection(businessId, "payments").document(id).get(Source.SERVER);
    }

    /**
     * Read state is true when a messageReads document exists. Cached per message until
     * refreshInbox or a session change drops it.
     */
    public Task<Boolean> readState(String businessId, String messageId) {
        return cached(reads, scope(businessId) + messageId, false, () ->
                collection(businessId, "messageReads").document(messageId).get(Source.SERVER).continueWith(task -> {
                    if (!task.isSuccessful()) throw task.getException();
                    return task.getResult().exists();
                }));
    }

    /**
     * The transaction writes readAt only when no marker exists, so the first read time is kept. On
     * success within the same session, the cached state is replaced by a completed true, so
     * readState answers without another read.
     */
    public Task<Void> markRead(String businessId, String messageId) {
        String key = scope(businessId) + messageId;
        long version = sessionVersion;
        SyncRef reference = collection(businessId, "messageReads").document(messageId);
        return SyncWrites.runTransaction(db, transaction -> {
            if (!transaction.get(reference).exists()) {
                transaction.set(reference, Collections.singletonMap("readAt", FieldValue.serverTimestamp()));
            }
            return null;
        }).continueWith(task -> {
            if (!task.isSuccessful()) throw task.getException();
            if (version == sessionVersion) {
                reads.invalidatePrefix(key);
                reads.get(key, false, () -> CompletableFuture.completedFuture(true));
            }
            return null;
        });
    }

    /**
     * Device info is rebuilt on force or when nothing is cached. resolve() checks ownership again
     * first, and the load fails if the account's business is no longer businessId. Then every slot
     * document is loaded.
     */
    public Task<Devices> devices(String businessId, boolean force) {
        return cached(devices, scope(businessId), force, () -> resolve().continueWithTask(businessTask -> {
            if (!businessTask.isSuccessful()) throw businessTask.getException();
            if (!businessId.equals(businessTask.getResult().id))
                throw new IllegalStateException("Usaha akun berubah. Muat ulang informasi akun.");
            return slots(businessId).continueWith(slotTask -> {
                if (!slotTask.isSuccessful()) throw slotTask.getException();
                return new Devices(businessTask.getResult(), slotTask.getResult());
            });
        }));
    }

    public Task<SyncSnapshot> slots(String businessId) {
        return collection(businessId, "deviceSlots").get(Source.SERVER);
    }

    public Task<SyncDocument> pairing(String pairingId) {
        return SyncEngine.collection(db, "pairingRequests").document(pairingId).get(Source.SERVER);
    }

    /**
     * All three documents are read before any write inside one transaction. The checks are: live
     * subscription, slot within maxDevices, request neither approved nor expired, slot not already
     * active. Then three writes share one server timestamp: the request is marked approved,
     * deviceBindings/{deviceUid} records business and slot, and the slot document (id is the slot
     * as text, for example 2 becomes "2") is filled.
     */
    public Task<Void> activate(String businessId, String pairingId, int slot) {
        String key = scope(businessId);
        long version = sessionVersion;
        SyncRef biz = business(businessId), pending = SyncEngine.collection(db, "pairingRequests").document(pairingId),
                slotRef = collection(businessId, "deviceSlots").document(String.valueOf(slot));
        return SyncWrites.<Void>runTransaction(db, transaction -> {
            SyncDocument businessSnapshot = transaction.get(biz), request = transaction.get(pending), active = transaction.get(slotRef);
            if (!businessSnapshot.exists() || !request.exists()) throw invalid("Usaha atau QR tidak ditemukan.");
            // Device clock time, used both for the subscription check and the QR expiry check.
            long now = System.currentTimeMillis();
            String status = Data.text(businessSnapshot, "status");
            long subscriptionEndMs = Data.time(businessSnapshot, "subscriptionEndsAt");
            int maximum = (int) Data.number(businessSnapshot, "maxDevices");
            if (!Domain.live(status, subscriptionEndMs, now)) throw invalid("Langganan tidak aktif. Hubungi penyedia.");
            if (!Domain.validSlot(slot, maximum)) throw invalid("Slot di luar kuota langganan.");
            // An expiresAt equal to now already counts as expired.
            if (request.get("approvedAt") != null || Data.time(request, "expiresAt") <= now)
                throw invalid("QR sudah dipakai atau kedaluwarsa. Buat QR baru dari komputer.");
            if (active.exists() && Boolean.TRUE.equals(active.getBoolean("active")))
                throw invalid("Slot sudah dipakai. Nonaktifkan komputer lama terlebih dahulu.");
            String deviceUid = Data.text(request, "deviceUid");
            String label = Data.text(request, "label");
            FieldValue time = FieldValue.serverTimestamp();
            Map<String, Object> processed = new HashMap<>();
            processed.put("businessId", businessId);
            processed.put("slot", String.valueOf(slot));
            processed.put("approvedAt", time);
            Map<String, Object> binding = new HashMap<>();
            binding.put("businessId", businessId);
            binding.put("slot", String.valueOf(slot));
            binding.put("pairingId", pairingId);
            binding.put("pairedAt", time);
            Map<String, Object> data = new HashMap<>();
            data.put("deviceUid", deviceUid);
            data.put("label", label);
            data.put("active", true);
            data.put("pairingId", pairingId);
            data.put("pairedAt", time);
            // update, not set, on the request. It was checked to exist above, so only the listed
            // fields change.
            transaction.update(pending, processed);
            transaction.set(SyncEngine.collection(db, "deviceBindings").document(deviceUid), binding);
            transaction.set(slotRef, data);
            return null;
        }).addOnSuccessListener(Runnable::run, error -> {
            if (version == sessionVersion) devices.invalidatePrefix(key);
        });
    }

    /**
     * Flips active to false only if the slot still belongs to the same device and pairing, so a
     * slot that was re-paired meanwhile is left alone. An already inactive slot passes with no
     * write.
     */
    public Task<Void> revoke(String businessId, String slotId, String deviceUid, String pairingId) {
        String prefix = scope(businessId);
        long version = sessionVersion;
        SyncRef slotRef = collection(businessId, "deviceSlots").document(slotId);
        return SyncWrites.<Void>runTransaction(db, transaction -> {
            SyncDocument data = transaction.get(slotRef);
            if (!data.exists() || !deviceUid.equals(data.getString("deviceUid")) || !pairingId.equals(data.getString("pairingId")))
                throw invalid("Slot berubah. Muat ulang daftar komputer.");
            if (Boolean.TRUE.equals(data.getBoolean("active"))) transaction.update(slotRef, "active", false);
            return null;
        }).addOnSuccessListener(Runnable::run, error -> {
            if (version == sessionVersion) devices.invalidatePrefix(prefix);
        });
    }

    /**
     * Business-rule rejections inside transactions are reported with the ABORTED code and a
     * message meant for display.
     */
    private FirebaseFirestoreException invalid(String message) {
        return new FirebaseFirestoreException(message, FirebaseFirestoreException.Code.ABORTED);
    }

    private Task<List<SyncDocument>> all(
            SyncQuery base,
            BooleanSupplier active,
            java.util.function.Consumer<Integer> progress) {
        return all(base, active, progress, null);
    }

    /**
     * The session is passed through to every page query. The list is returned in first-seen order.
     */
    private Task<List<SyncDocument>> all(
            SyncQuery base,
            BooleanSupplier active,
            java.util.function.Consumer<Integer> progress,
            SyncEngine.ReadSession session) {
        return page(base, null, new LinkedHashMap<>(), active, progress, session);
    }

    /**
     * Recursive paging, 200 per query, resuming after the last document of each batch. Results are
     * keyed by id in a LinkedHashMap, so a document seen twice keeps its first position but holds
     * the newer copy. Progress gets the running count after each batch, for example 200, 400, 450.
     * A total that is an exact multiple of 200 costs one extra empty read.
     */
    private Task<List<SyncDocument>> page(
            SyncQuery base,
            SyncDocument after,
            Map<String, SyncDocument> loaded,
            BooleanSupplier active,
            java.util.function.Consumer<Integer> progress,
            SyncEngine.ReadSession session) {
        // Checked before each query and again after each result, so cancellation takes effect
        // between pages.
        if (!active.getAsBoolean()) return Tasks.forException(new java.util.concurrent.CancellationException());
        SyncQuery query = base.limit(200);
        if (after != null) query = query.startAfter(after);
        return query.get(Source.SERVER, session).continueWithTask(task -> {
            if (!active.getAsBoolean()) throw new java.util.concurrent.CancellationException();
            if (!task.isSuccessful()) throw task.getException();
            List<SyncDocument> snapshot = task.getResult().getDocuments();
            for (SyncDocument item : snapshot) loaded.put(item.getId(), item);
            progress.accept(loaded.size());
            if (snapshot.size() < 200) return Tasks.forResult(new ArrayList<>(loaded.values()));
            return page(base, snapshot.get(snapshot.size() - 1), loaded, active, progress, session);
        });
    }

    /**
     * Builds one receipt's payment from payments/{receiptId} (optional) plus every paymentEntries
     * document for it. Domain.groupPayments groups them, then the result is checked against
     * paymentBalances/{receiptId}. A failed verification fails the task.
     */
    public Task<Domain.Payment> payments(String businessId, Domain.Receipt receipt, BooleanSupplier active) {
        return payment(businessId, receipt.id).continueWithTask(firstTask -> {
            if (!firstTask.isSuccessful()) throw firstTask.getException();
            SyncQuery query = collection(businessId, "paymentEntries").whereEqualTo("transactionId", receipt.id);
            return all(query, active, ignored -> {
            }).continueWithTask(nextTask -> {
                if (!nextTask.isSuccessful()) throw nextTask.getException();
                List<Domain.Payment> parts = new ArrayList<>();
                if (firstTask.getResult().exists()) parts.add(Data.payment(firstTask.getResult()));
                for (SyncDocument item : nextTask.getResult()) parts.add(Data.paymentEntry(item));
                Domain.Payment payment = Domain.groupPayments(receipt, parts);
                return collection(businessId, "paymentBalances").document(receipt.id).get(Source.SERVER)
                        .continueWith(balanceTask -> {
                            if (!active.getAsBoolean()) throw new java.util.concurrent.CancellationException();
                            if (!balanceTask.isSuccessful()) throw balanceTask.getException();
                            verifyPaymentBalance(payment, balanceTask.getResult());
                            return payment;
                        });
            });
        });
    }

    /**
     * Loads every weighing round of the receipt and sorts by sequence. A receipt without a shared
     * final is verified on its own. A shared final also loads weighingTares/{sharedTareId} and
     * verifies against that tare. Cancels if the caller's check or the session changed.
     */
    public Task<List<Domain.WeighingRound>> rounds(String businessId, Domain.Receipt receipt, BooleanSupplier active) {
        long version = sessionVersion;
        SyncQuery query = collection(businessId, "weighingRounds").whereEqualTo("transactionId", receipt.id);
        return all(query, active, ignored -> {
        }).continueWithTask(roundsTask -> {
            if (!active.getAsBoolean() || version != sessionVersion) throw new java.util.concurrent.CancellationException();
            if (!roundsTask.isSuccessful()) throw roundsTask.getException();
            List<Domain.WeighingRound> list = new ArrayList<>();
            for (SyncDocument item : roundsTask.getResult()) list.add(Data.round(item));
            list.sort(Comparator.comparingInt(round -> round.sequence));
            if (!receipt.sharedFinal()) {
                Domain.verifyRounds(receipt, list);
                return Tasks.forResult(list);
            }
            return collection(businessId, "weighingTares").document(receipt.sharedTareId)
                    .get(Source.SERVER)
                    .continueWith(tareTask -> {
                        if (!active.getAsBoolean() || version != sessionVersion) throw new java.util.concurrent.CancellationException();
                        if (!tareTask.isSuccessful()) throw tareTask.getException();
                        Domain.verifyRounds(receipt, list, Data.sharedTare(tareTask.getResult()));
                        return list;
                    });
        });
    }

    /**
     * Hauls with secondAt in the half-open range [period.start, period.end), paged 200 at a time
     * with a count-based progress message. Domain.groupHauls runs on the loaded list before it is
     * returned.
     */
    public Task<List<Domain.Haul>> hauls(
            String businessId,
            Domain.Period period,
            BooleanSupplier active,
            java.util.function.Consumer<String> progress) {
        SyncQuery query = collection(businessId, "hauls")
                .orderBy("secondAt", SyncQuery.Direction.DESCENDING)
                .whereGreaterThanOrEqualTo("secondAt", new Timestamp(new Date(period.start)))
                .whereLessThan("secondAt", new Timestamp(new Date(period.end)));
        return all(query, active, count -> progress.accept("Memuat " + count + " perjalanan…"))
                .continueWith(done -> {
                    if (!done.isSuccessful()) throw done.getException();
                    List<Domain.Haul> loaded = new ArrayList<>();
                    for (SyncDocument item : done.getResult()) loaded.add(Data.haul(item));
                    Domain.groupHauls(loaded);
                    return loaded;
                });
    }

    public Task<SyncDocument> haul(String businessId, String id) {
        return collection(businessId, "hauls").document(id).get(Source.SERVER);
    }

    public Task<SyncDocument> cashEntry(String businessId, String id) {
        return collection(businessId, "cashEntries").document(id).get(Source.SERVER);
    }

    Task<List<CashEntry>> cashEntries(
            String businessId,
            BooleanSupplier active,
            java.util.function.Consumer<String> progress) {
        return cashEntries(businessId, false, active, progress);
    }

    /**
     * The whole cash collection is read in one query, newest occurredAt first, with no paging
     * here. The load is cancelled if the session or cashVersion changed meanwhile.
     * CashEntry.balances runs over that newest-first list.
     */
    Task<List<CashEntry>> cashEntries(
            String businessId,
            boolean force,
            BooleanSupplier active,
            java.util.function.Consumer<String> progress) {
        String key = scope(businessId) + "cash";
        long version = sessionVersion;
        long ledgerVersion = cashVersion;
        long loaded = ledger.loadedAt(key);
        // A load time in the future (clock moved back) or an age of 15 minutes or more forces a
        // reload. Example: loaded at 10:00:00 and read at 10:15:00 gives 900,000 ms, which equals
        // CASH_MAX_AGE_MS, so the ledger reloads. A load time of zero never counts as expired.
        boolean expired = loaded > 0
                && (System.currentTimeMillis() < loaded
                || System.currentTimeMillis() - loaded >= CASH_MAX_AGE_MS);
        // Dropping the key before calling cached ensures a forced call never gets back the old
        // future.
        if (force) ledger.invalidateKey(key);
        return cached(ledger, key, force || expired, () -> collection(businessId, "cashEntries")
                .orderBy("occurredAt", SyncQuery.Direction.DESCENDING)
                .get(Source.SERVER, SyncEngine.paginationSession())
                .continueWith(task -> {
                    if (version != sessionVersion || ledgerVersion != cashVersion)
                        throw new java.util.concurrent.CancellationException();
                    if (!task.isSuccessful()) throw task.getException();
                    List<CashEntry> result = new ArrayList<>();
                    for (SyncDocument document : task.getResult()) result.add(Data.cashEntry(document));
                    CashEntry.balances(result);
                    return result;
                }));
    }

    long cashLoadedAt(String businessId) {
        return ledger.loadedAt(scope(businessId) + "cash");
    }

    /**
     * Cash documents for hauls use the id "haul_" plus the haul id, so they are fetched by
     * document id in partitioned batches, one batch at a time, sharing one pagination session.
     */
    Task<Map<String, CashEntry>> haulCash(String businessId, List<Domain.Haul> hauls, BooleanSupplier active) {
        List<String> ids = new ArrayList<>();
        for (Domain.Haul haul : hauls) ids.add("haul_" + haul.id);
        return haulCashPage(businessId, SyncBatches.partition(ids), 0, new HashMap<>(), active, SyncEngine.paginationSession());
    }

    /**
     * Each returned document must be of kind "haul", have the id "haul_" plus its sourceId, and
     * not repeat a sourceId already collected. Otherwise the whole task fails. Example: haul h7
     * must come back as document haul_h7 with sourceId h7. A haul with no cash document is simply
     * missing from the map.
     */
    private Task<Map<String, CashEntry>> haulCashPage(
            String businessId,
            List<List<String>> batches,
            int index,
            Map<String, CashEntry> result,
            BooleanSupplier active,
            SyncEngine.ReadSession session) {
        if (!active.getAsBoolean()) return Tasks.forException(new java.util.concurrent.CancellationException());
        if (index >= batches.size()) return Tasks.forResult(result);
        return collection(businessId, "cashEntries")
                .whereIn(FieldPath.documentId(), batches.get(index))
                .get(Source.SERVER, session)
                .continueWithTask(task -> {
                    if (!active.getAsBoolean()) throw new java.util.concurrent.CancellationException();
                    if (!task.isSuccessful()) throw task.getException();
                    for (SyncDocument document : task.getResult()) {
                        CashEntry entry = Data.cashEntry(document);
                        if (!"haul".equals(entry.kind)
                                || !document.getId().equals("haul_" + entry.sourceId)
                                || result.put(entry.sourceId, entry) != null) {
                            throw new IllegalArgumentException("Data uang jalan ganda atau tidak sesuai.");
                        }
                    }
                    return haulCashPage(businessId, batches, index + 1, result, active, session);
                });
    }

    /**
     * Receipts are indexed by id first, so duplicate ids collapse to the last one and each id is
     * queried once.
     */
    private Task<Map<String, Domain.Payment>> settlements(
            String businessId,
            List<Domain.Receipt> receipts,
            BooleanSupplier active) {
        Map<String, Domain.Receipt> byId = new HashMap<>();
        for (Domain.Receipt receipt : receipts) byId.put(receipt.id, receipt);
        return settlements(
                businessId,
                byId,
                SyncBatches.partition(byId.keySet()),
                0,
                new HashMap<>(),
                active,
                SyncEngine.readSession());
    }

    /**
     * Handles one batch at a time. Three paged queries run in parallel on one read session:
     * payments by document id, installments by transactionId, balances by document id. After all
     * three finish, payments are grouped by transactionId and every receipt in the batch is
     * verified against its balance document.
     */
    private Task<Map<String, Domain.Payment>> settlements(
            String businessId,
            Map<String, Domain.Receipt> byId,
            List<List<String>> batches,
            int index,
            Map<String, Domain.Payment> result,
            BooleanSupplier active,
            SyncEngine.ReadSession session) {
        if (!active.getAsBoolean()) return Tasks.forException(new java.util.concurrent.CancellationException());
        if (index >= batches.size()) return Tasks.forResult(result);
        List<String> batch = batches.get(index);
        Task<List<SyncDocument>> feeAndSingle = all(
                collection(businessId, "payments").whereIn(FieldPath.documentId(), batch),
                active,
                ignored -> {
                },
                session);
        Task<List<SyncDocument>> installments = all(
                collection(businessId, "paymentEntries").whereIn("transactionId", batch),
                active,
                ignored -> {
                },
                session);
        Task<List<SyncDocument>> balances = all(
                collection(businessId, "paymentBalances").whereIn(FieldPath.documentId(), batch),
                active,
                ignored -> {
                },
                session);
        // whenAll completes only after all three queries finish, and it fails if any of them
        // failed.
        return Tasks.whenAll(feeAndSingle, installments, balances).continueWithTask(task -> {
            if (!active.getAsBoolean()) throw new java.util.concurrent.CancellationException();
            if (!task.isSuccessful()) throw task.getException();
            Map<String, List<Domain.Payment>> grouped = new HashMap<>();
            for (SyncDocument item : feeAndSingle.getResult()) {
                Domain.Payment payment = Data.payment(item);
                grouped.computeIfAbsent(payment.transactionId, key -> new ArrayList<>()).add(payment);
            }
            for (SyncDocument item : installments.getResult()) {
                Domain.Payment payment = Data.paymentEntry(item);
                grouped.computeIfAbsent(payment.transactionId, key -> new ArrayList<>()).add(payment);
            }
            Map<String, SyncDocument> balanceDocuments = new HashMap<>();
            for (SyncDocument item : balances.getResult()) balanceDocuments.put(item.getId(), item);
            for (String id : batch) {
                Domain.Receipt receipt = byId.get(id);
                // A receipt with no payment documents is grouped from an empty list and still
                // verified, so a balance without payments is caught.
                Domain.Payment payment = Domain.groupPayments(receipt, grouped.getOrDefault(receipt.id, Collections.emptyList()));
                verifyPaymentBalance(payment, balanceDocuments.get(receipt.id));
                // Only non-null groups are stored. A receipt without a payment has no entry in the
                // result.
                if (payment != null) result.put(receipt.id, payment);
            }
            return settlements(businessId, byId, batches, index + 1, result, active, session);
        });
    }

    /**
     * A missing or absent balance document is passed as not existing, with count 0, total 0, empty
     * last id and time 0. PaymentLedger.verify decides whether that matches the payment.
     */
    private static void verifyPaymentBalance(Domain.Payment payment, SyncDocument balance) {
        PaymentLedger.verify(
                payment,
                balance != null && balance.exists(),
                balance != null && balance.exists() ? Data.number(balance, "paymentCount") : 0L,
                balance != null && balance.exists() ? Data.number(balance, "totalPaidRp") : 0L,
                balance != null && balance.exists() ? Data.text(balance, "lastPaymentId") : "",
                balance != null && balance.exists() ? Data.time(balance, "lastPaidAt") : 0L);
    }

    /**
     * A report is fresh when its age is in [0, limit). A negative age (clock moved back) counts as
     * stale. Example: if today starts at midnight WIB on day D, a period ending at D 00:00 gets 24
     * hours and one ending at D+1 00:00 gets 5 minutes. A null period (debts) always gets 5
     * minutes.
     */
    private static boolean fresh(Report report, Domain.Period period) {
        long now = System.currentTimeMillis();
        long age = now - report.loadedAt;
        long today = Domain.dayStart(
                java.time.Instant.ofEpochMilli(now).atZone(Domain.WIB).toLocalDate());
        long limit = period != null && period.end <= today
                ? HISTORICAL_REPORT_MAX_AGE_MS
                : REPORT_MAX_AGE_MS;
        return age >= 0 && age < limit;
    }

    /**
     * Returns a preview with no network access: the memory copy if present, otherwise a disk read
     * on CACHE_IO. The result can be null. Keys must match those built by report and debts.
     */
    Task<Report> previewFinancial(String businessId, Domain.Period period) {
        String key = scope(businessId) + (period == null
                ? "debts"
                : "report/" + period.start + "/" + period.end);
        Report memory = (period == null ? debtReports : reports).peek(key);
        if (memory != null || disk == null) return Tasks.forResult(memory);
        return Tasks.call(CACHE_IO, () -> disk.read(key, period));
    }

    /**
     * Synchronized so that the peek, the ticket replacement and the cache call for a key do not
     * interleave between threads. The flow: preview any memory copy, decide on reload, install a
     * ticket, then load inside cached(). That load reads disk for a preview, runs the loader,
     * writes disk and returns. The final continuation checks again that the data is still current.
     */
    private synchronized Task<Report> cachedReport(
            String key,
            Domain.Period scope,
            boolean force,
            java.util.function.Consumer<Report> preview,
            Supplier<Task<Report>> loader) {
        SessionCache cache = scope == null ? debtReports : reports;
        long version = sessionVersion;
        long financial = scope == null ? debtVersion : financialVersion;
        Report memory = cache.peek(key);
        if (memory != null) preview.accept(memory);
        if (force) cache.invalidateKey(key);
        // Reload is forced, or chosen when a memory copy exists but is stale. Example: a
        // current-period report loaded 6 minutes ago fails fresh() and reloads.
        boolean reload = force || memory != null && !fresh(memory, scope);
        if (force) reportTickets.remove(key);
        // computeIfAbsent keeps an existing ticket so concurrent unforced calls share one. A
        // forced call removed the old one just above, so earlier loads now fail their current
        // check.
        Object ticket = reportTickets.computeIfAbsent(key, ignored -> new Object());
        long expectedFinancial = financial;
        // Current means: same session, same financial or debt counter as at the start, and the
        // ticket still in place.
        BooleanSupplier current = () -> version == sessionVersion
                && expectedFinancial == (scope == null ? debtVersion : financialVersion)
                && reportTickets.get(key) == ticket;
        Task<Report> network = cached(cache, key, reload, () -> (disk == null
                ? Tasks.<Report>forResult(null)
                : Tasks.call(CACHE_IO, () -> disk.read(key, scope))).continueWithTask(diskTask -> {
                    if (!current.getAsBoolean()) {
                        throw new java.util.concurrent.CancellationException("Sesi berubah.");
                    }
                    Report local = diskTask.isSuccessful() ? diskTask.getResult() : null;
                    // The disk copy is previewed only when memory gave no preview, so the caller
                    // never gets an older preview after a newer one.
                    if (memory == null && local != null) preview.accept(local);
                    return loader.get().continueWithTask(done -> {
                        if (!done.isSuccessful()) throw done.getException();
                        if (!current.getAsBoolean()) {
                            throw new java.util.concurrent.CancellationException("Sesi berubah.");
                        }
                        Report report = done.getResult();
                        // The disk write runs on CACHE_IO, after any clear queued earlier. current
                        // is checked again on that thread and passed to write.
                        return Tasks.call(CACHE_IO, () -> {
                            if (!current.getAsBoolean()) {
                                throw new java.util.concurrent.CancellationException();
                            }
                            if (disk != null) disk.write(key, report, this, current);
                            return report;
                        });
                    });
                }));
        // Even a result that comes from the cache is rejected if the data changed after this call
        // began.
        return network.continueWith(Runnable::run, done -> {
            if (!current.getAsBoolean()) throw new java.util.concurrent.CancellationException("Data berubah. Muat ulang.");
            if (!done.isSuccessful()) throw done.getException();
            return done.getResult();
        });
    }

    public Task<Report> report(
            String businessId,
            Domain.Period period,
            boolean force,
            java.util.function.Consumer<String> progress) {
        return report(businessId, period, force, progress, ignored -> {
        });
    }

    /**
     * Example key for a period from 100 to 200 ms: "u1/b9/report/100/200". The loader refreshes
     * the financial paths including cash, then guards fetchReport with the session,
     * financialVersion and the ticket cachedReport installed.
     */
    public Task<Report> report(
            String businessId,
            Domain.Period period,
            boolean force,
            java.util.function.Consumer<String> progress,
            java.util.function.Consumer<Report> preview) {
        String key = scope(businessId) + "report/" + period.start + "/" + period.end;
        long version = sessionVersion;
        long financial = financialVersion;
        return cachedReport(key, period, force, preview, () -> {
            freshFinancialReads(businessId, true);
            // The ticket is read inside the loader, after cachedReport has installed it for this
            // load.
            Object ticket = reportTickets.get(key);
            return fetchReport(businessId, period, () -> version == sessionVersion
                    && financial == financialVersion
                    && ticket == reportTickets.get(key), progress);
        });
    }

    /**
     * Completed receipts with secondAt in [start, end) are loaded page by page and converted. Then
     * their payments are settled and checked in batches, and ReportPayments.load builds the final
     * report from receipts and settlements.
     */
    private Task<Report> fetchReport(
            String businessId,
            Domain.Period period,
            BooleanSupplier active,
            java.util.function.Consumer<String> progress) {
        SyncQuery query = completed(businessId)
                .whereGreaterThanOrEqualTo("secondAt", new Timestamp(new Date(period.start)))
                .whereLessThan("secondAt", new Timestamp(new Date(period.end)));
        return all(query, active, count -> progress.accept("Memuat " + count + " nota…"),
                SyncEngine.paginationSession()).continueWithTask(done -> {
            if (!done.isSuccessful()) throw done.getException();
            List<Domain.Receipt> receipts = new ArrayList<>();
            for (SyncDocument item : done.getResult()) receipts.add(Data.receipt(item));
            progress.accept("Memeriksa pembayaran " + receipts.size() + " nota…");
            return settlements(businessId, receipts, active).continueWithTask(paymentTask -> {
                if (!paymentTask.isSuccessful()) throw paymentTask.getException();
                progress.accept("Memeriksa pembayaran dan audit penghapusan…");
                return ReportPayments.load(businessId, period, active, receipts, paymentTask.getResult());
            });
        });
    }

    public Task<Report> debts(
            String businessId,
            boolean force,
            java.util.function.Consumer<String> progress) {
        return debts(businessId, force, progress, ignored -> {
        });
    }

    /**
     * The debt report covers every completed receipt and uses the fixed key "debts". It is guarded
     * by debtVersion, so cash-only changes do not cancel it. Its path refresh leaves out
     * cashEntries.
     */
    public Task<Report> debts(
            String businessId,
            boolean force,
            java.util.function.Consumer<String> progress,
            java.util.function.Consumer<Report> preview) {
        String key = scope(businessId) + "debts";
        long version = sessionVersion;
        long financial = debtVersion;
        return cachedReport(key, null, force, preview, () -> {
            freshFinancialReads(businessId, false);
            Object ticket = reportTickets.get(key);
            return fetchDebts(businessId, () -> version == sessionVersion
                    && financial == debtVersion
                    && ticket == reportTickets.get(key), progress);
        });
    }

    public long debtsLoadedAt(String businessId) {
        return debtReports.loadedAt(scope(businessId) + "debts");
    }

    /**
     * The unpaid list comes from Domain.unpaid, and the outstanding amount is the sum of
     * Domain.remaining over it. Only unpaidCount and outstanding are set on the summary here.
     */
    private Task<Report> fetchDebts(
            String businessId,
            BooleanSupplier active,
            java.util.function.Consumer<String> progress) {
        return all(completed(businessId), active, count -> progress.accept("Memuat " + count + " nota seluruh periode…"),
                SyncEngine.paginationSession()).continueWithTask(done -> {
            if (!done.isSuccessful()) throw done.getException();
            List<Domain.Receipt> receipts = new ArrayList<>();
            for (SyncDocument item : done.getResult()) receipts.add(Data.receipt(item));
            progress.accept("Memeriksa status pembayaran seluruh nota…");
            return settlements(businessId, receipts, active).continueWith(payments -> {
                if (!payments.isSuccessful()) throw payments.getException();
                List<Domain.Receipt> unpaid = Domain.unpaid(receipts, payments.getResult());
                Domain.Summary summary = new Domain.Summary();
                summary.unpaidCount = unpaid.size();
                // addExact throws ArithmeticException when the long sum overflows, which fails the
                // task instead of wrapping.
                for (Domain.Receipt receipt : unpaid)
                    summary.outstanding = Math.addExact(summary.outstanding,
                            Domain.remaining(receipt, payments.getResult().get(receipt.id)));
                return new Report(unpaid, payments.getResult(), summary);
            });
        });
    }

    /**
     * documents holds the slot matches. cursor is the last document scanned, which can be one that
     * did not match, or the incoming cursor when a batch came back empty. more tells the caller
     * whether to request another page.
     */
    public static final class InboxPage {
        public final List<SyncDocument> documents;
        public final SyncDocument cursor;
        public final boolean more;

        InboxPage(List<SyncDocument> documents, SyncDocument cursor, boolean more) {
            this.documents = documents;
            this.cursor = cursor;
            this.more = more;
        }
    }

    /**
     * loadedAt is stamped at construction, once the slot read has finished.
     */
    public static final class Devices {
        public final Data.Business business;
        public final SyncSnapshot slots;
        public final long loadedAt = System.currentTimeMillis();

        Devices(Data.Business business, SyncSnapshot slots) {
            this.business = business;
            this.slots = slots;
        }
    }

    /**
     * receipts, settlement and totals are stored as given. The cash and parent collections are
     * copied into unmodifiable containers, so later changes to the caller's lists or maps do not
     * reach the report. loadedAt drives fresh().
     */
    public static final class Report {
        public final List<Domain.Receipt> receipts;
        public final Map<String, Domain.Payment> settlement;
        public final Domain.Summary totals;
        public final List<Domain.Payment> cashPayments;
        public final Map<String, Domain.Receipt> paymentParents;
        public final long loadedAt;
        final List<CashEntry> cashEntries;
        final Map<String, Integer> cashSlots;

        /**
         * Stamps the current time and leaves every cash field empty.
         */
        public Report(
                List<Domain.Receipt> receipts,
                Map<String, Domain.Payment> settlement,
                Domain.Summary totals) {
            this(
                    receipts,
                    settlement,
                    totals,
                    Collections.emptyList(),
                    Collections.emptyMap(),
                    System.currentTimeMillis());
        }

        /**
         * Lets the caller supply loadedAt, leaving cash entries and slots empty.
         */
        public Report(
                List<Domain.Receipt> receipts,
                Map<String, Domain.Payment> settlement,
                Domain.Summary totals,
                List<Domain.Payment> cashPayments,
                Map<String, Domain.Receipt> paymentParents,
                long loadedAt) {
            this(
                    receipts,
                    settlement,
                    totals,
                    cashPayments,
                    paymentParents,
                    loadedAt,
                    Collections.emptyList(),
                    Collections.emptyMap());
        }

        Report(
                List<Domain.Receipt> receipts,
                Map<String, Domain.Payment> settlement,
                Domain.Summary totals,
                List<Domain.Payment> cashPayments,
                Map<String, Domain.Receipt> paymentParents,
                long loadedAt,
                List<CashEntry> cashEntries,
                Map<String, Integer> cashSlots) {
            this.receipts = receipts;
            this.settlement = settlement;
            this.totals = totals;
            // Copied before wrapping, so the unmodifiable view cannot be changed through the
            // caller's original list or map.
            this.cashPayments = Collections.unmodifiableList(new ArrayList<>(cashPayments));
            this.paymentParents = Collections.unmodifiableMap(new HashMap<>(paymentParents));
            this.loadedAt = loadedAt;
            this.cashEntries = Collections.unmodifiableList(new ArrayList<>(cashEntries));
            this.cashSlots = Collections.unmodifiableMap(new HashMap<>(cashSlots));
        }
    }
}
