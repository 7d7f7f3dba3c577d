/*
 * Assigns slot numbers from 1 to 10 to receipts by their number and to cash entries by their
 * device, and cuts a full report down to a single slot. A receipt number that does not match the
 * pattern gets slot 0. When the report is narrowed, its summary is recomputed over only that
 * slot's data.
 */
package id.valvaria.pemilik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SlotScope {
    /**
     * For example, "SW-3-12345678-000001" matches and group 1 gives slot 3.
     */
    private static final Pattern RECEIPT = Pattern.compile("^SW-([1-9]|10)-[0-9]{8}-[0-9]{6,}$");

    static int slot(String receiptNo) {
        Matcher matcher = RECEIPT.matcher(receiptNo == null ? "" : receiptNo);
        // null and non-matching numbers both give 0, which groups unrecognized receipts together.
        if (!matcher.matches()) return 0;
        return Integer.parseInt(matcher.group(1));
    }

    static String label(int slot) {
        return slot == 0 ? "Slot belum dikenali" : "Komputer " + slot + " · Slot " + slot;
    }

    static List<Domain.Receipt> receipts(List<Domain.Receipt> source, int slot) {
        List<Domain.Receipt> output = new ArrayList<>();
        for (Domain.Receipt receipt : source) {
            if (slot(receipt.no) == slot) output.add(receipt);
        }
        return output;
    }

    /**
     * Payments are kept only when their parent receipt is in the slot, so payments without a known
     * parent are dropped. Because cash slots range from 1 to 10, a slot-0 report has no cash
     * entries.
     */
    static Repository.Report report(Repository.Report source, Domain.Period period, int slot) {
        List<Domain.Receipt> receipts = receipts(source.receipts, slot);
        Map<String, Domain.Payment> settlement = new HashMap<>();
        for (Domain.Receipt receipt : receipts) {
            if (source.settlement.containsKey(receipt.id)) {
                settlement.put(receipt.id, source.settlement.get(receipt.id));
            }
        }
        List<Domain.Payment> payments = new ArrayList<>();
        for (Domain.Payment payment : source.cashPayments) {
            Domain.Receipt parent = source.paymentParents.get(payment.transactionId);
            if (parent != null && slot(parent.no) == slot) payments.add(payment);
        }
        // Run before filtering so that the lookup below never yields null, which would throw when
        // unboxed in the comparison.
        verifyCashSlots(source.cashEntries, source.cashSlots);
        List<CashEntry> cash = new ArrayList<>();
        for (CashEntry entry : source.cashEntries) {
            if (source.cashSlots.get(entry.deviceUid) == slot) cash.add(entry);
        }
        return new Repository.Report(
                receipts,
                settlement,
                Domain.summarize(period, receipts, cash, settlement),
                payments,
                source.paymentParents,
                source.loadedAt,
                cash,
                source.cashSlots
        );
    }

    /**
     * Every entry needs a mapped slot from 1 to 10; an empty entry list passes.
     */
    static void verifyCashSlots(List<CashEntry> entries, Map<String, Integer> slots) {
        for (CashEntry entry : entries) {
            Integer slot = slots.get(entry.deviceUid);
            if (slot == null || slot < 1 || slot > 10) {
                throw new IllegalArgumentException("Slot mutasi saldo belum lengkap. Muat ulang.");
            }
        }
    }

    private SlotScope() {}
}
