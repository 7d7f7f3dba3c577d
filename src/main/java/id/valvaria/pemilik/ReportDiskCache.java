/*
 * Saves report snapshots to disk, one file per key, and loads them back only if they pass
 * integrity and consistency checks. A write streams a fixed binary layout through a SHA-256 digest
 * into a temporary file, appends the digest, syncs it, and atomically renames it to a name derived
 * by hashing the key; afterwards the oldest report files beyond the limit are pruned. A read
 * checks the size, digest, header and key, decodes the sections in the same order they were
 * written, cross-checks settlements and cash against the receipts and the requested period, and
 * recomputes the summary. Any failure makes a read return null and makes a write drop silently.
 * read, write and clear synchronize on the instance.
 */
package id.valvaria.pemilik;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class ReportDiskCache {
    /**
     * read compares the header with these values, so a file with a different header or layout
     * version counts as a cache miss.
     */
    private static final int MAGIC = 0x53465243;
    private static final int VERSION = 3;
    /**
     * This 32 MiB cap is enforced twice: read rejects larger files, and write discards a temporary
     * file that grows past it.
     */
    private static final long MAX_BYTES = 32L * 1024L * 1024L;
    /**
     * This is the upper bound for every counted section, on both write and read, so a corrupted
     * count cannot force a huge allocation.
     */
    private static final int MAX_ROWS = 100_000;
    /**
     * prune keeps at most this many .report files in the directory.
     */
    private static final int MAX_FILES = 6;
    private final File directory;

    ReportDiskCache(File directory) { this.directory = Objects.requireNonNull(directory); }

    /**
     * Returns null for a missing, corrupt or inconsistent file. A null period means a debt
     * snapshot, where every receipt must be unpaid. Otherwise every row must fall inside the
     * period.
     */
    synchronized Repository.Report read(String key, Domain.Period period) {
        File file = file(key);
        try {
            // Body is followed by its 32-byte SHA-256 digest
            if (!file.isFile() || file.length() < 32L || file.length() > MAX_BYTES) return null;
            byte[] data = Files.readAllBytes(file.toPath());
            // The length was checked before the read, but the file can change between the check
            // and readAllBytes, so the body length is checked again here.
            int bodyLength = data.length - 32;
            if (bodyLength < 0) return null;
            MessageDigest digest = sha256();
            digest.update(data, 0, bodyLength);
            // isEqual compares the digests in constant time. A mismatch means the file is
            // truncated or altered.
            if (!MessageDigest.isEqual(digest.digest(), Arrays.copyOfRange(data, bodyLength, data.length))) return null;
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, bodyLength))) {
                // The stored key confirms the file belongs to this key, not only to its hashed
                // file name.
                if (in.readInt() != MAGIC || in.readInt() != VERSION || !key.equals(in.readUTF())) return null;
                long loadedAt = in.readLong(); if (loadedAt <= 0) return null;
                List<Domain.Receipt> receipts = readReceipts(in);
                // The second receipt list holds parents for payments whose receipts are not in the
                // main list. index rejects duplicate ids in it.
                Map<String, Domain.Receipt> paymentParents = index(readReceipts(in));
                Map<String, Domain.Receipt> knownReceipts = new HashMap<>(paymentParents);
                // Main receipts are added last, so they replace a parent with the same id.
                for (Domain.Receipt receipt : receipts) knownReceipts.put(receipt.id, receipt);
                Map<String, Domain.Payment> settlement = new HashMap<>();
                int settledCount = count(in);
                for (int i = 0; i < settledCount; i++) {
                    String transactionId = in.readUTF();
                    Domain.Receipt parent = knownReceipts.get(transactionId);
                    // Each settlement must name a known receipt and may appear only once. Either
                    // failure discards the whole file.
                    if (parent == null || settlement.containsKey(transactionId)) throw new IOException("Unknown or duplicate settlement");
                    Domain.Payment grouped = Domain.groupPayments(parent, readPayments(in));
                    if (grouped == null) throw new IOException("Empty settlement");
                    settlement.put(transactionId, grouped);
                }
                List<Domain.Payment> cashPayments = readPayments(in);
                List<CashEntry> cashEntries = readCashEntries(in);
                Map<String, Integer> cashSlots = readCashSlots(in);
                SlotScope.verifyCashSlots(cashEntries, cashSlots);
                // Any trailing byte rejects the file, so read order must mirror write order
                // exactly.
                if (in.read() != -1) throw new IOException("Unexpected report bytes");
                for (Domain.Payment payment : cashPayments) {
                    Domain.Receipt parent = knownReceipts.get(payment.transactionId);
                    if (parent == null) throw new IOException("Missing payment parent");
                    payment.verify(parent);
                }
                Domain.Summary summary;
                if (period == null) {
                    if (!cashPayments.isEmpty() || !cashEntries.isEmpty()) throw new IOException("Debt cache contains period cash");
                    if (Domain.unpaid(receipts, settlement).size() != receipts.size()) throw new IOException("Settled receipt in debt cache");
                    summary = new Domain.Summary(); summary.unpaidCount = receipts.size();
                    // addExact throws ArithmeticException on overflow. The outer catch handles it,
                    // so an overflowing total returns null instead of wrapping.
                    for (Domain.Receipt receipt : receipts) summary.outstanding = Math.addExact(summary.outstanding, Domain.remaining(receipt, settlement.get(receipt.id)));
                } else {
                    // A period snapshot must contain only rows inside that period. A file read
                    // with a different period fails here.
                    for (Domain.Receipt receipt : receipts) if (!period.contains(receipt.secondAt)) throw new IOException("Wrong report period");
                    for (Domain.Payment payment : cashPayments) if (!period.contains(payment.paidAt)) throw new IOException("Wrong cash period");
                    for (CashEntry entry : cashEntries) if (!period.contains(entry.occurredAt)) throw new IOException("Wrong movement period");
                    verifyCash(period, receipts, settlement, cashPayments);
                    summary = Domain.summarize(period, receipts, cashEntries, settlement);
                }
                // Touching the modification time marks the entry as recently used, so prune
                // removes it later than untouched files.
                file.setLastModified(System.currentTimeMillis());
                return new Repository.Report(receipts, settlement, summary, cashPayments, paymentParents, loadedAt, cashEntries, cashSlots);
            }
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    /**
     * Uses this cache as the commit lock and always treats the profile as current.
     */
    void write(String key, Repository.Report report) { write(key, report, this, () -> true); }

    /**
     * The rename happens only if currentProfile returns true while commitLock is held. A caller
     * that changes the supplier's answer under the same lock can therefore stop an in-flight write
     * from landing.
     */
    synchronized void write(String key, Repository.Report report, Object commitLock, BooleanSupplier currentProfile) {
        File temp = null;
        try {
            // If the directory cannot be created, nothing is cached and no error is raised.
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            // The temporary file is created in the target directory, which keeps ATOMIC_MOVE on a
            // single file system.
            temp = File.createTempFile("report-", ".tmp", directory);
            MessageDigest digest = sha256();
            try (FileOutputStream fileOut = new FileOutputStream(temp);
                    DigestOutputStream digestOut = new DigestOutputStream(fileOut, digest);
                    DataOutputStream out = new DataOutputStream(digestOut)) {
                out.writeInt(MAGIC); out.writeInt(VERSION); out.writeUTF(key); out.writeLong(report.loadedAt);
                // Parents are written as a plain list, and read rebuilds their map from each
                // receipt's id. This relies on the map keys matching receipt ids.
                writeReceipts(out, report.receipts); writeReceipts(out, new ArrayList<>(report.paymentParents.values()));
                Set<String> knownReceipts = new HashSet<>(report.paymentParents.keySet());
                for (Domain.Receipt receipt : report.receipts) knownReceipts.add(receipt.id);
                List<String> settledIds = new ArrayList<>();
                // Only non-null settlements for known receipts are written, because read rejects
                // any settlement without a known parent.
                for (String transactionId : report.settlement.keySet()) if (knownReceipts.contains(transactionId) && report.settlement.get(transactionId) != null) settledIds.add(transactionId);
                writeCount(out, settledIds.size());
                for (String transactionId : settledIds) {
                    // Each grouped payment is written as its individual history. read regroups it
                    // with groupPayments.
                    out.writeUTF(transactionId); writePayments(out, Domain.paymentHistory(report.settlement.get(transactionId)));
                }
                writePayments(out, report.cashPayments); writeCashEntries(out, report.cashEntries);
                writeCount(out, report.cashSlots.size());
                // Cash slots are written inline as id and int pairs in map order. readCashSlots
                // reads them back.
                for (Map.Entry<String, Integer> entry : report.cashSlots.entrySet()) { out.writeUTF(entry.getKey()); out.writeInt(entry.getValue()); }
                // The digest must be switched off before its own bytes are written, so it covers
                // only the body. A body of N bytes gives a file of N + 32 bytes, which matches
                // read's length minus 32. The sync puts the data on disk before the rename.
                out.flush(); digestOut.on(false); out.write(digest.digest()); out.flush(); fileOut.getFD().sync();
            }
            // An oversized file is deleted rather than stored, since read would reject it anyway.
            if (temp.length() > MAX_BYTES) { temp.delete(); return; }
            synchronized (commitLock) {
                if (!currentProfile.getAsBoolean()) { temp.delete(); return; }
                Files.move(temp.toPath(), file(key).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            // Clearing temp marks success. Any earlier exit leaves it set, so finally deletes the
            // leftover temporary file.
            prune(); temp = null;
        } catch (IOException | RuntimeException ignored) {
        } finally { if (temp != null) temp.delete(); }
    }

    /**
     * Deletes report files and any temporary files that match the naming pattern used by write.
     */
    synchronized void clear() {
        File[] files = directory.listFiles(); if (files == null) return;
        for (File file : files) if (file.getName().endsWith(".report") || (file.getName().startsWith("report-") && file.getName().endsWith(".tmp"))) file.delete();
    }

    /**
     * Within the period, the cash list must match exactly the settlement payments of listed
     * receipts whose paidAt falls in the period. Payments whose parent is not a listed receipt are
     * not matched. Example: receipt R has payment p1 inside the period and p2 outside it. The cash
     * list must hold p1 and must not hold p2, while a payment for a parent-only receipt passes.
     */
    private static void verifyCash(Domain.Period period, List<Domain.Receipt> receipts, Map<String, Domain.Payment> settlement,
                                   List<Domain.Payment> cashPayments) throws IOException {
        Set<String> known = new HashSet<>(), expected = new HashSet<>(), seen = new HashSet<>();
        for (Domain.Receipt receipt : receipts) {
            known.add(receipt.id);
            for (Domain.Payment payment : Domain.paymentHistory(settlement.get(receipt.id)))
                if (period.contains(payment.paidAt)) expected.add(payment.id);
        }
        for (Domain.Payment payment : cashPayments) {
            if (!seen.add(payment.id)) throw new IOException("Duplicate cash payment");
            if (known.contains(payment.transactionId) && !expected.remove(payment.id)) throw new IOException("Unexpected cash payment");
        }
        if (!expected.isEmpty()) throw new IOException("Missing cash payment");
    }

    /**
     * Builds a map by receipt id, failing on the first duplicate id.
     */
    private static Map<String, Domain.Receipt> index(List<Domain.Receipt> receipts) throws IOException {
        Map<String, Domain.Receipt> result = new HashMap<>();
        for (Domain.Receipt receipt : receipts) if (result.put(receipt.id, receipt) != null) throw new IOException("Duplicate receipt");
        return result;
    }

    /**
     * The file name is the 64 lowercase hex digits of SHA-256 over the UTF-8 key, plus ".report".
     * For example, byte 0x3A becomes "3a". Any key therefore maps to a fixed-length name.
     */
    private File file(String key) {
        byte[] digest = sha256().digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte b : digest) name.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
        return new File(directory, name + ".report");
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so this wrapping exception is not
     * expected in practice.
     */
    private static MessageDigest sha256() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); } }

    /**
     * Deletes the least recently modified files first. With eight report files, the two oldest are
     * deleted.
     */
    private void prune() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".report"));
        if (files == null || files.length <= MAX_FILES) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
    }

    /**
     * A count outside 0 to MAX_ROWS is treated as corruption.
     */
    private static int count(DataInputStream in) throws IOException {
        int value = in.readInt(); if (value < 0 || value > MAX_ROWS) throw new IOException("Invalid row count"); return value;
    }

    /**
     * Enforces the same bound as count, so write never produces a count that read would reject.
     */
    private static void writeCount(DataOutputStream out, int value) throws IOException {
        if (value < 0 || value > MAX_ROWS) throw new IOException("Report exceeds cache size"); out.writeInt(value);
    }

    /**
     * The field order must match the argument order of the constructor call in readReceipts
     * exactly.
     */
    private static void writeReceipts(DataOutputStream out, List<Domain.Receipt> receipts) throws IOException {
        writeCount(out, receipts.size());
        for (Domain.Receipt receipt : receipts) {
            out.writeUTF(receipt.id); out.writeUTF(receipt.no); out.writeUTF(receipt.businessName); out.writeUTF(receipt.driver); out.writeUTF(receipt.recipient);
            out.writeUTF(receipt.plate); out.writeUTF(receipt.staffFirst); out.writeUTF(receipt.staffFinal);
            out.writeLong(receipt.firstAt); out.writeLong(receipt.secondAt); out.writeLong(receipt.gross); out.writeLong(receipt.tare); out.writeLong(receipt.net);
            out.writeLong(receipt.deduction); out.writeLong(receipt.payable); out.writeLong(receipt.price); out.writeLong(receipt.bps); out.writeLong(receipt.total);
            out.writeInt(receipt.paymentSchema); out.writeLong(receipt.withholding); out.writeLong(receipt.amountDue);
            out.writeUTF(receipt.mode); out.writeInt(receipt.roundCount); out.writeUTF(receipt.lastRoundId);
            out.writeUTF(receipt.tareMethod); out.writeUTF(receipt.sharedTareId);
        }
    }

    private static List<Domain.Receipt> readReceipts(DataInputStream in) throws IOException {
        List<Domain.Receipt> rows = new ArrayList<>(); int count = count(in);
        for (int i = 0; i < count; i++) rows.add(new Domain.Receipt(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(),
                in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readInt(), in.readLong(), in.readLong(),
                in.readUTF(), in.readInt(), in.readUTF(), in.readUTF(), in.readUTF()));
        // The map is discarded. The call only rejects duplicate ids within this list.
        index(rows); return rows;
    }

    private static void writePayments(DataOutputStream out, List<Domain.Payment> payments) throws IOException {
        writeCount(out, payments.size());
        for (Domain.Payment payment : payments) {
            // A payment with a negative sequence aborts the whole write.
            if (payment.sequence < 0) throw new IOException("Expected payment entries");
            out.writeUTF(payment.id); out.writeUTF(payment.transactionId); out.writeUTF(payment.recipient); out.writeUTF(payment.staff);
            out.writeLong(payment.amount); out.writeLong(payment.paidAt); out.writeInt(payment.sequence);
            out.writeLong(payment.previousPaid); out.writeLong(payment.totalPaid);
        }
    }

    private static List<Domain.Payment> readPayments(DataInputStream in) throws IOException {
        List<Domain.Payment> rows = new ArrayList<>(); int count = count(in);
        for (int i = 0; i < count; i++) {
            String id = in.readUTF(), transactionId = in.readUTF(), recipient = in.readUTF(), staff = in.readUTF();
            long amount = in.readLong(), paidAt = in.readLong(); int sequence = in.readInt();
            long before = in.readLong(), total = in.readLong();
            // Sequence 0 is the legacy single-payment form. Its id must equal transactionId, its
            // previous total must be 0, and its total must equal the amount. It is rebuilt with
            // the shorter constructor.
            if (sequence == 0) {
                if (!id.equals(transactionId) || before != 0 || total != amount) throw new IOException("Invalid legacy payment");
                rows.add(new Domain.Payment(transactionId, recipient, staff, amount, paidAt));
            } else rows.add(new Domain.Payment(id, transactionId, recipient, staff, amount, paidAt, sequence, before, total));
        }
        return rows;
    }

    private static void writeCashEntries(DataOutputStream out, List<CashEntry> entries) throws IOException {
        writeCount(out, entries.size());
        for (CashEntry entry : entries) {
            out.writeUTF(entry.id); out.writeUTF(entry.deviceUid); out.writeUTF(entry.kind); out.writeLong(entry.amount);
            out.writeUTF(entry.direction); out.writeUTF(entry.category); out.writeUTF(entry.description); out.writeUTF(entry.staff);
            out.writeLong(entry.occurredAt); out.writeUTF(entry.sourceId);
        }
    }

    private static List<CashEntry> readCashEntries(DataInputStream in) throws IOException {
        List<CashEntry> rows = new ArrayList<>(); int count = count(in);
        // The argument order mirrors writeCashEntries field by field.
        for (int i = 0; i < count; i++) rows.add(new CashEntry(in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(),
                in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(), in.readUTF()));
        return rows;
    }

    private static Map<String, Integer> readCashSlots(DataInputStream in) throws IOException {
        Map<String, Integer> slots = new HashMap<>(); int count = count(in);
        for (int i = 0; i < count; i++) {
            String id = in.readUTF(); int slot = in.readInt();
            // Each id must pass validId and appear only once, and each slot must be between 1 and
            // 10.
            if (!ReceiptNotice.validId(id) || slot < 1 || slot > 10 || slots.put(id, slot) != null) throw new IOException("Invalid cash slot");
        } return slots;
    }
}
