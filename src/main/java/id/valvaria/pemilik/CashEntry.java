/*
 * Holds one validated cash ledger entry and the helpers that aggregate entries. The constructor
 * rejects any combination of kind, direction, amount, ids and text that breaks its rules. balances
 * groups entries by device in first-seen order, sums signed amounts, tracks openings and owner
 * funding, and sorts each device's entries newest first. Balance.day slices that history to one
 * day, and totalOut sums outgoing amounts in a period. Both balances and totalOut throw
 * IllegalArgumentException on a repeated id, and sums use addExact, so overflow throws
 * ArithmeticException.
 */
package id.valvaria.pemilik;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CashEntry {
    static final String TYPE_OPENING = "opening";
    static final String TYPE_TOPUP = "topup";
    static final String TYPE_EXPENSE = "expense";
    static final String TYPE_PURCHASE = "purchase";
    static final String TYPE_OPERATIONAL = "operational";
    static final String TYPE_HAUL = "haul";
    static final String TYPE_REVERSAL = "reversal";
    /**
     * Upper bound for a single entry amount; the constructor rejects anything larger.
     */
    private static final long MAX_IDR = 9_000_000_000_000L;

    final String id;
    final String deviceUid;
    final String kind;
    final long amount;
    final String direction;
    final String category;
    final String description;
    final String staff;
    final long occurredAt;
    final String sourceId;

    CashEntry(String id, String deviceUid, String kind, long amount, String direction,
        String category, String description, String staff, long occurredAt,
        String sourceId) {
        if (!ReceiptNotice.validId(id) || !ReceiptNotice.validId(deviceUid)
            || !ReceiptNotice.validId(sourceId)) {
            throw new IllegalArgumentException("Identitas mutasi saldo tidak valid.");
        }
        if (!Arrays.asList(TYPE_OPENING, TYPE_TOPUP, TYPE_EXPENSE, TYPE_PURCHASE,
            TYPE_OPERATIONAL, TYPE_HAUL, TYPE_REVERSAL).contains(kind)) {
            throw new IllegalArgumentException("Jenis mutasi saldo belum didukung.");
        }
        // Direction is fixed by kind: opening, topup and reversal must be "in", all others "out".
        // Amounts must lie from 0 to MAX_IDR, zero is allowed only for opening, and occurredAt
        // must be positive.
        String requiredDirection = TYPE_OPENING.equals(kind)
            || TYPE_TOPUP.equals(kind) || TYPE_REVERSAL.equals(kind) ? "in" : "out";
        if (!requiredDirection.equals(direction) || amount < 0 || amount > MAX_IDR
            || (!TYPE_OPENING.equals(kind) && amount == 0) || occurredAt <= 0) {
            throw new IllegalArgumentException("Nilai mutasi saldo tidak valid.");
        }
        if (description == null || staff == null || category == null
            || description.trim().isEmpty() || staff.trim().isEmpty()) {
            throw new IllegalArgumentException("Mutasi saldo belum lengkap.");
        }
        // A reversal must use category "reversal" and an id derived from its source, e.g. sourceId
        // "n42" requires id "reversal_n42".
        if (TYPE_REVERSAL.equals(kind)) {
            if (!"reversal".equals(category)
                || !id.equals("reversal_" + sourceId)) {
                throw new IllegalArgumentException("Identitas pengembalian saldo tidak valid.");
            }
        }
        this.id = id;
        this.deviceUid = deviceUid;
        this.kind = kind;
        this.amount = amount;
        this.direction = direction;
        this.category = category;
        this.description = description;
        this.staff = staff;
        this.occurredAt = occurredAt;
        this.sourceId = sourceId;
    }

    /**
     * Expense has no case of its own, so it falls through to the category text: "food", "drink",
     * or anything else.
     */
    String label() {
        switch (kind) {
            case TYPE_OPENING:
                return "Saldo awal";
            case TYPE_TOPUP:
                return "Tambah saldo";
            case TYPE_PURCHASE:
                return "Pembayaran sawit";
            case TYPE_HAUL:
                return "Uang jalan sopir";
            case TYPE_OPERATIONAL:
                return "Biaya operasional";
            case TYPE_REVERSAL:
                return "Pengembalian nota dihapus";
        }
        if ("food".equals(category)) return "Makanan";
        if ("drink".equals(category)) return "Minuman";
        return "Pengeluaran lainnya";
    }

    /**
     * Positive for "in", negative for "out"; balances sums these values.
     */
    long signed() {
        return "in".equals(direction) ? amount : -amount;
    }

    /**
     * Counts only "out" entries whose time falls in the period, but checks every entry for
     * duplicate ids first.
     */
    static long totalOut(Domain.Period period, List<CashEntry> entries) {
        long total = 0;
        Set<String> identities = new HashSet<>();
        for (CashEntry entry : entries) {
            if (!identities.add(entry.id)) {
                throw new IllegalArgumentException("Mutasi saldo ganda; muat ulang data.");
            }
            if ("out".equals(entry.direction)
                && period.contains(entry.occurredAt)) {
                total = Math.addExact(total, entry.amount);
            }
        }
        return total;
    }

    /**
     * Running totals for one device. amount is the signed sum over its whole history, openings
     * counts opening entries, and ownerFunded marks an owner-sourced top-up.
     */
    static final class Balance {
        final String deviceUid;
        long amount;
        int openings;
        boolean ownerFunded;
        final List<CashEntry> entries = new ArrayList<>();

        Balance(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        /**
         * Trusted when there is exactly one opening, or no opening but an owner-funded top-up. Two
         * openings, or none without owner funding, make it incomplete.
         */
        boolean complete() {
            return openings == 1 || (openings == 0 && ownerFunded);
        }

        /**
         * Keeps this device's entries that fall on the given day in their existing order, and
         * separately collects and sums the top-ups.
         */
        DailyHistory day(LocalDate date) {
            Domain.Period period = Domain.Period.day(date);
            DailyHistory history = new DailyHistory();
            for (CashEntry entry : entries) {
                if (!period.contains(entry.occurredAt)) {
                    continue;
                }
                history.entries.add(entry);
                if (TYPE_TOPUP.equals(entry.kind)) {
                    history.topups.add(entry);
                    history.topupAmount = Math.addExact(history.topupAmount, entry.amount);
                }
            }
            return history;
        }
    }

    static final class DailyHistory {
        long topupAmount;
        final List<CashEntry> entries = new ArrayList<>();
        final List<CashEntry> topups = new ArrayList<>();
    }

    static Map<String, Balance> balances(List<CashEntry> entries) {
        Map<String, Balance> result = new LinkedHashMap<>();
        Set<String> identities = new HashSet<>();
        for (CashEntry entry : entries) {
            if (!identities.add(entry.id)) {
                throw new IllegalArgumentException("Mutasi saldo ganda; muat ulang data.");
            }
            Balance balance = result.computeIfAbsent(entry.deviceUid, Balance::new);
            balance.amount = Math.addExact(balance.amount, entry.signed());
            if (TYPE_OPENING.equals(entry.kind)) balance.openings++;
            // A top-up counts as owner-funded when its sourceId is "owner_" plus its own id, e.g.
            // id "t1" with sourceId "owner_t1".
            if (TYPE_TOPUP.equals(entry.kind)
                && entry.sourceId.equals("owner_" + entry.id)) {
                balance.ownerFunded = true;
            }
            balance.entries.add(entry);
        }
        for (Balance balance : result.values()) {
            // Newest first; entries with the same time are ordered by ascending id, so the order
            // is stable.
            balance.entries.sort(Comparator.comparingLong((CashEntry entry) -> entry.occurredAt)
                .reversed().thenComparing(entry -> entry.id));
        }
        return result;
    }

    /**
     * Weight must be between 0 and 200000000. Examples: 1000 gives deduction (400000 + 5000) /
     * 10000 = 40, net 960; 13 gives (5200 + 5000) / 10000 = 1, net 12.
     */
    static long estimatedNet2(long weight) {
        if (weight < 0 || weight > 200000000L) {
            throw new IllegalArgumentException("Berat angkut tidak valid.");
        }
        // 4% deduction, rounded to the nearest unit.
        long deduction = (400L * weight + 5000L) / 10000L;
        return weight - deduction;
    }
}
