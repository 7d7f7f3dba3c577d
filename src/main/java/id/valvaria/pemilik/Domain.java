/*
 * Validates and aggregates the data behind owner reports: receipts, weighing rounds, shared tare
 * measurements, payments and truck hauls. It also formats money, weights, dates and percentages in
 * the Indonesian locale and the Jakarta zone. Constructors reject inconsistent numbers with
 * IllegalArgumentException, so an instance only exists once its arithmetic checks pass.
 * groupPayments folds a receipt's payment rows into one settlement, and remaining, paymentLabel,
 * summarize and unpaid read that settlement through a map keyed by receipt id. verifyRounds
 * cross-checks a receipt against its rounds and optional shared tare.
 */
package id.valvaria.pemilik;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Shared, side-effect-free rules for owner reports. */
public final class Domain {
    /**
     * Only project name that pairingId accepts from an activation QR.
     */
    public static final String PROJECT = "valvaria-dev";
    /**
     * Zone used for every day boundary and every displayed date and time in this class.
     */
    public static final ZoneId WIB = ZoneId.of("Asia/Jakarta");
    /**
     * Locale that supplies Indonesian grouping and decimal separators and day and month names to
     * the formatters below.
     */
    public static final java.util.Locale ID = new java.util.Locale("id", "ID");

    /**
     * Epoch millis of midnight in WIB; Period uses it as an inclusive start and an exclusive end.
     */
    public static long dayStart(LocalDate d) { return d.atStartOfDay(WIB).toInstant().toEpochMilli(); }

    /**
     * Adjacent calendar day in reporting timezone.
     */
    public static LocalDate adjacentDay(LocalDate day, int delta) { return day.plusDays(delta); }
    /**
     * Whole rupiah with locale grouping, so 1500000 becomes "Rp1.500.000"; a negative value keeps
     * its minus sign after "Rp".
     */
    public static String money(long x) { return "Rp" + String.format(ID, "%,d", x); }
    /**
     * Takes grams and shows kilograms with up to three fraction digits, so 1234567 becomes
     * "1.234,567 kg".
     */
    public static String kg(long g) {
        java.text.NumberFormat f =
                java.text.NumberFormat.getNumberInstance(ID);
        f.setMaximumFractionDigits(3);
        return f.format(g / 1000.0) + " kg";
    }
    /**
     * Full weekday, day, month name and year in WIB, with Indonesian names.
     */
    public static String date(long ms) { return Instant.ofEpochMilli(ms).atZone(WIB).format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", ID)); }
    /**
     * Hour and minute in WIB, with the "Jam" prefix and "WIB" suffix.
     */
    public static String clock(long ms) { return "Jam " + Instant.ofEpochMilli(ms).atZone(WIB).format(DateTimeFormatter.ofPattern("HH:mm", ID)) + " WIB"; }
    /**
     * Takes basis points and shows a percentage with at most two fraction digits, so 250 becomes
     * "2,5%".
     */
    public static String percent(long bps) {
        java.text.NumberFormat f =
                java.text.NumberFormat.getNumberInstance(ID);
        f.setMaximumFractionDigits(2);
        return f.format(bps / 100.0) + "%";
    }

    /**
     * Lowercases and strips punctuation and spacing so receipt search ignores separators:
     * `Nota 1201` and `Nota-1201` both become `nota1201`.
     */
    private static final Pattern RECEIPT_SEARCH_SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    /**
     * Lowercases with the ROOT locale, so the result does not change with the device language; a
     * null value throws.
     */
    static String normalizeReceiptSearch(String value) {
        return RECEIPT_SEARCH_SEPARATORS.matcher(value.toLowerCase(java.util.Locale.ROOT)).replaceAll("");
    }

    /**
     * Accepts only slot counts of 1, 3 or 10, and a 1-based slot within that count: slot 3 of 3
     * passes, slot 4 of 3 or slot 0 fails.
     */
    public static boolean validSlot(int slot, int slots) { return (slots == 1 || slots == 3 || slots == 10) && slot >= 1 && slot <= slots; }
    /**
     * Accepts only version 1, the PROJECT name and exactly 64 lowercase hex characters, and
     * returns that code unchanged as the pairing id.
     */
    public static String pairingId(int version, String project, String code) {
        if (version != 1 || !PROJECT.equals(project) || code == null || !code.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("QR bukan kode aktivasi Bos Sawit yang valid.");
        return code;
    }
    /**
     * Strict comparison: when now equals expires, the result is already false.
     */
    public static boolean live(String status, long expires, long now) { return "active".equals(status) && now < expires; }

    /**
     * Returns null for no rows, the single row when its sequence is 0, or else a synthetic
     * settlement whose amount is the sum of the installments. For example, with amountDue 1000,
     * rows (seq 1, 400, prev 0, total 400) and (seq 2, 600, prev 400, total 1000) give a
     * settlement of 1000, which remaining turns into 0.
     */
    public static Payment groupPayments(Receipt r, List<Payment> payments) {
        if (payments.isEmpty()) return null;
        // Sorts a copy, so the caller's list keeps its order; sorting also lets gaps and repeats
        // show up as position mismatches.
        List<Payment> p = new ArrayList<>(payments); p.sort(Comparator.comparingInt(x -> x.sequence));
        // A sequence-0 row stands for one full payment, so any other row beside it counts as a
        // double payment.
        if (p.get(0).sequence == 0) { if (p.size() != 1) throw new IllegalArgumentException("Nota memiliki pembayaran ganda."); p.get(0).verify(r); return p.get(0); }
        // The time floor starts at the receipt's second weighing, so no installment may predate
        // the receipt's completion.
        long total = 0, previousAt = r.secondAt; java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < p.size(); i++) {
            Payment x = p.get(i); x.verify(r);
            // After sorting, sequence must equal position plus one, which rejects gaps and
            // repeated numbers; each row's previousPaid must equal the running total, and paid
            // times may not go backwards.
            if (!ids.add(x.id) || x.sequence != i + 1 || x.previousPaid != total || x.paidAt < previousAt)
                throw new IllegalArgumentException("Urutan riwayat pembayaran tidak lengkap.");
            // addExact throws ArithmeticException instead of wrapping; the running total must
            // match the row's own totalPaid and may never exceed amountDue.
            total = Math.addExact(total, x.amount); if (x.totalPaid != total || total > r.amountDue) throw new IllegalArgumentException("Pembayaran melebihi nilai nota.");
            previousAt = x.paidAt;
        }
        Payment last = p.get(p.size() - 1);
        // The settlement has sequence -1 and entries set to the sorted rows. It takes its paidAt
        // from the last installment and its staff from the last row, and it goes through the
        // private constructor, which skips the sequence check.
        return new Payment("settlement/" + r.id, r.id, r.recipient, last.staff, total, previousAt, -1, 0, total, p);
    }

    /**
     * A null payment means nothing is paid, so the whole amountDue is returned; a non-null payment
     * is verified first and may throw.
     */
    public static long remaining(Receipt r, Payment p) { if (p != null) p.verify(r); return r.amountDue - (p == null ? 0 : p.amount); }
    /**
     * Zero remaining wins even with no payment (amountDue 0); a positive paid amount gives the
     * partial label, and anything else gives the unpaid label.
     */
    public static String paymentLabel(Receipt r, Payment p) {
        if (remaining(r, p) == 0) return "Lunas";
        return p != null && p.amount > 0 ? "Dibayar sebagian" : "Belum dibayar";
    }
    /**
     * A settlement from groupPayments carries its installments in entries; a sequence-0 payment
     * has none, so it stands as its own one-row history.
     */
    public static List<Payment> paymentHistory(Payment settlement) {
        if (settlement == null) return Collections.emptyList();
        return settlement.entries.isEmpty() ? Collections.singletonList(settlement) : settlement.entries;
    }

    /**
     * Overload for receipts that have no shared tare measurement.
     */
    public static void verifyRounds(Receipt r, List<WeighingRound> rounds) { verifyRounds(r, rounds, null); }

    /**
     * Throws unless the receipt's totals, times and identities match its rounds exactly; it
     * returns nothing on success.
     */
    public static void verifyRounds(Receipt r, List<WeighingRound> rounds, SharedTare shared) {
        // Normal receipts must come with no rounds and no shared tare.
        if ("normal".equals(r.mode)) {
            if (!rounds.isEmpty() || shared != null) throw new IllegalArgumentException("Nota normal tidak memakai putaran.");
            return;
        }
        // The Receipt constructor guarantees roundCount is at least 1 for non-normal modes, so
        // this check also makes rounds.get(0) below safe.
        if (rounds.size() != r.roundCount) throw new IllegalArgumentException("Rincian putaran belum lengkap. Coba muat ulang.");
        // With a shared final tare, the receipt tare must equal the single measurement times the
        // round count: 5000 g over 3 rounds needs r.tare of 15000. The measurement may not come
        // after the receipt's second weighing.
        if (r.sharedFinal()) {
            if (shared == null || !shared.id.equals(r.sharedTareId) || !shared.transactionId.equals(r.id)
                    || shared.measuredAt > r.secondAt || r.tare != Math.multiplyExact(shared.tare, (long) r.roundCount))
                throw new IllegalArgumentException("Pengukuran tara bersama belum lengkap atau tidak cocok dengan nota.");
        } else if (shared != null) throw new IllegalArgumentException("Tara bersama tidak boleh dicampur dengan metode lama.");
        // previousAt is the lower bound for the next round's start; lastAt tracks the latest
        // second weighing seen.
        long previousAt = r.firstAt, lastAt = r.firstAt, gross = 0, tare = 0; int sequence = 0;
        for (WeighingRound w : rounds) {
            gross = Math.addExact(gross, w.gross); tare = Math.addExact(tare, w.tare);
            // Rounds are checked in list order and are not sorted here, so sequence must run 1, 2,
            // 3 as given, and cumulative fields must equal the running sums.
            if (!w.transactionId.equals(r.id) || !w.mode.equals(r.mode) || w.sequence != ++sequence || w.firstAt < previousAt
                    || w.cumulativeGross != gross || w.cumulativeTare != tare || w.sharedFinal() != r.sharedFinal())
                throw new IllegalArgumentException("Akumulasi putaran tidak sesuai.");
            // shared is non-null here because of the check above; each round must repeat the
            // shared measurement's tare, device, staff and time.
            if (r.sharedFinal() && (!w.sharedTareId.equals(shared.id) || !w.deviceUid.equals(shared.deviceUid)
                    || w.tare != shared.tare || w.secondAt != shared.measuredAt || !w.staffFinal.equals(shared.staff)))
                throw new IllegalArgumentException("Putaran tidak sesuai pengukuran tara bersama.");
            // With a shared final tare, rounds only need to start in order; otherwise each must start after the previous one ended.
            previousAt = r.sharedFinal() ? w.firstAt : w.secondAt;
            // lastAt ends as the last round's second time, which may not exceed the receipt's
            // second time.
            lastAt = w.secondAt;
        }
        // Sums must match the receipt, the first round must open the receipt with the same staff,
        // and the last round's id must be the receipt's lastRoundId.
        if (gross != r.gross || tare != r.tare || rounds.get(0).firstAt != r.firstAt || !rounds.get(0).staffFirst.equals(r.staffFirst)
                || lastAt > r.secondAt || !rounds.get(rounds.size() - 1).id.equals(r.lastRoundId))
            throw new IllegalArgumentException("Total nota tidak sesuai rincian putaran.");
    }

    /**
     * Immutable receipt whose constructor recomputes every derived amount and rejects any
     * mismatch.
     */
    public static final class Receipt {
        public final String id, no, businessName, driver, recipient, plate, staffFirst, staffFinal, mode, lastRoundId, tareMethod, sharedTareId;
        public final long firstAt, secondAt, gross, tare, net, deduction, payable, price, bps, total, withholding, amountDue;
        public final int paymentSchema, roundCount;
        public boolean sharedFinal() { return "shared_final".equals(tareMethod); }
        public Receipt(String id, String no, String businessName, String driver, String recipient, String plate, String staffFirst, String staffFinal,
                long firstAt, long secondAt, long gross, long tare, long net, long deduction, long payable, long price, long bps, long total) {
            // Defaults to payment schema 1, no withholding, amountDue equal to total, normal mode
            // and one round.
            this(id, no, businessName, driver, recipient, plate, staffFirst, staffFinal, firstAt, secondAt, gross, tare, net, deduction, payable, price, bps, total, 1, 0, total, "normal", 1, "");
        }
        public Receipt(String id, String no, String businessName, String driver, String recipient, String plate, String staffFirst, String staffFinal,
                long firstAt, long secondAt, long gross, long tare, long net, long deduction, long payable, long price, long bps, long total, int schema, long withholding, long amountDue) {
            // Same as the short overload, but with explicit payment schema, withholding and
            // amountDue.
            this(id, no, businessName, driver, recipient, plate, staffFirst, staffFinal, firstAt, secondAt, gross, tare, net, deduction, payable, price, bps, total, schema, withholding, amountDue, "normal", 1, "");
        }
        public Receipt(String id, String no, String businessName, String driver, String recipient, String plate, String staffFirst, String staffFinal,
                long firstAt, long secondAt, long gross, long tare, long net, long deduction, long payable, long price, long bps, long total,
                int paymentSchema, long withholding, long amountDue, String mode, int roundCount, String lastRoundId) {
            // Empty tare method and shared tare id select the per-round tare path rather than
            // shared_final.
            this(id, no, businessName, driver, recipient, plate, staffFirst, staffFinal, firstAt, secondAt, gross, tare, net, deduction, payable,
                    price, bps, total, paymentSchema, withholding, amountDue, mode, roundCount, lastRoundId, "", "");
        }
        public Receipt(String id, String no, String businessName, String driver, String recipient, String plate, String staffFirst, String staffFinal,
                long firstAt, long secondAt, long gross, long tare, long net, long deduction, long payable, long price, long bps, long total,
                int paymentSchema, long withholding, long amountDue, String mode, int roundCount, String lastRoundId,
                String tareMethod, String sharedTareId) {
            this.id = required(id); this.no = required(no); this.businessName = required(businessName); this.driver = required(driver);
            this.recipient = required(recipient); this.plate = required(plate); this.staffFirst = required(staffFirst);
            this.staffFinal = required(staffFinal); this.firstAt = firstAt; this.secondAt = secondAt;
            this.gross = gross; this.tare = tare; this.net = net; this.deduction = deduction; this.payable = payable;
            this.price = price; this.bps = bps; this.total = total; this.paymentSchema = paymentSchema; this.withholding = withholding; this.amountDue = amountDue;
            this.mode = mode; this.roundCount = roundCount; this.lastRoundId = lastRoundId;
            // Empty strings are allowed here; only null is rejected.
            this.tareMethod = Objects.requireNonNull(tareMethod); this.sharedTareId = Objects.requireNonNull(sharedTareId);
            boolean sharedFinal = "shared_final".equals(tareMethod);
            // shared_final requires shuttle mode, at least two rounds and sharedTareId equal to id
            // + "_tara"; otherwise both tare fields must be empty.
            if (!sharedFinal ? !tareMethod.isEmpty() || !sharedTareId.isEmpty()
                    : !"shuttle".equals(mode) || roundCount < 2 || !(id + "_tara").equals(sharedTareId))
                throw new IllegalArgumentException("Metode atau referensi tara pada nota tidak sesuai.");
            // Withholding is only allowed under schema 2 and must equal 0.25% of total, rounded
            // half up: total 1000000 gives (25000000 + 5000) / 10000 = 2500, so amountDue is
            // 997500. Direct and shuttle receipts need schema 2 and lastRoundId id + "_" +
            // roundCount, and only shuttle may have more than one round.
            if ((paymentSchema != 1 && paymentSchema != 2) || withholding < 0 || amountDue != total - withholding
                    || withholding != 0 && (paymentSchema != 2 || withholding != (25L * total + 5_000L) / 10_000L) || amountDue < 0 || !("normal".equals(mode) || "direct".equals(mode) || "shuttle".equals(mode)) || roundCount < 1
                    || (!"shuttle".equals(mode) && roundCount != 1)
                    || (!"normal".equals(mode) && (paymentSchema != 2 || !(id + "_" + roundCount).equals(lastRoundId))))
                throw new IllegalArgumentException("Rincian pembayaran atau cara timbang tidak sesuai.");
            // Weights are grams and price is per kilogram, both rounded half up: net 10000000 at
            // 250 bps gives deduction 250000 and payable 9750000, and at price 2000 the total is
            // (19500000000 + 500) / 1000 = 19500000. Direct receipts carry zero tare; other modes
            // need a positive tare.
            if (gross <= 0 || gross > 200_000_000L || ("direct".equals(mode) ? tare != 0 : tare <= 0) || tare >= gross || net != gross - tare || bps < 0 || bps >= 10_000 || price <= 0
                    || price > 1_000_000L || deduction != (net * bps + 5_000) / 10_000
                    || payable != net - deduction || total != (payable * price + 500) / 1_000 || secondAt < firstAt) // Half-up; cannot overflow.
                throw new IllegalArgumentException("Angka nota tidak sesuai. Periksa dokumen " + id + " di server.");
        }
    }

    /**
     * One tare measurement reused by every round of a shared_final shuttle receipt.
     */
    public static final class SharedTare {
        public final String id, transactionId, deviceUid, staff;
        public final long tare, measuredAt;
        public SharedTare(String id, String transactionId, String deviceUid, long tare, long measuredAt, String staff) {
            this.id = required(id); this.transactionId = required(transactionId); this.deviceUid = required(deviceUid);
            this.staff = required(staff); this.tare = tare; this.measuredAt = measuredAt;
            // transactionId must be deviceUid, an underscore and 36 lowercase hex or hyphen
            // characters; Pattern.quote makes the device uid match literally.
            if (!id.equals(transactionId + "_tara") || !transactionId.matches(java.util.regex.Pattern.quote(deviceUid) + "_[a-f0-9-]{36}")
                    || tare <= 0 || tare >= 200_000_000L || measuredAt <= 0)
                throw new IllegalArgumentException("Pengukuran tara bersama tidak valid.");
        }
    }

    /**
     * One weighing of a receipt; its cumulative fields let verifyRounds check the running totals.
     */
    public static final class WeighingRound {
        public final String id, transactionId, mode, staffFirst, staffFinal, tareMethod, sharedTareId, deviceUid;
        public final int sequence; public final long gross, tare, net, cumulativeGross, cumulativeTare, firstAt, secondAt;
        public boolean sharedFinal() { return "shared_final".equals(tareMethod); }
        public WeighingRound(String id, String transactionId, String mode, int sequence, long gross, long tare,
                long net, long cumulativeGross, long cumulativeTare, long firstAt, long secondAt, String staffFirst, String staffFinal) {
            // The short overload leaves the tare method, shared tare id and device uid empty,
            // which selects per-round tare.
            this(id, transactionId, mode, sequence, gross, tare, net, cumulativeGross, cumulativeTare, firstAt, secondAt, staffFirst, staffFinal, "", "", "");
        }
        public WeighingRound(String id, String transactionId, String mode, int sequence, long gross, long tare,
                long net, long cumulativeGross, long cumulativeTare, long firstAt, long secondAt, String staffFirst, String staffFinal,
                String tareMethod, String sharedTareId, String deviceUid) {
            this.id = required(id); this.transactionId = required(transactionId); this.mode = required(mode); this.sequence = sequence;
            this.gross = gross; this.tare = tare; this.net = net; this.cumulativeGross = cumulativeGross; this.cumulativeTare = cumulativeTare;
            this.firstAt = firstAt; this.secondAt = secondAt; this.staffFirst = required(staffFirst); this.staffFinal = required(staffFinal);
            this.tareMethod = Objects.requireNonNull(tareMethod); this.sharedTareId = Objects.requireNonNull(sharedTareId); this.deviceUid = Objects.requireNonNull(deviceUid);
            boolean sharedFinal = "shared_final".equals(tareMethod);
            // Shared rounds need shuttle mode, a transactionId + "_tara" reference and the same
            // device-prefixed transactionId rule as SharedTare.
            if (!sharedFinal ? !tareMethod.isEmpty() || !sharedTareId.isEmpty()
                    : !"shuttle".equals(mode) || !(transactionId + "_tara").equals(sharedTareId) || deviceUid.isEmpty()
                            || !transactionId.matches(java.util.regex.Pattern.quote(deviceUid) + "_[a-f0-9-]{36}"))
                throw new IllegalArgumentException("Metode atau referensi tara pada putaran tidak sesuai.");
            // id must be transactionId + "_" + sequence. A shuttle round needs a positive tare,
            // while a direct round is only valid as sequence 1 with zero tare, so any round in
            // normal mode is rejected.
            if (sequence < 1 || !id.equals(transactionId + "_" + sequence) || gross <= 0 || gross > 200_000_000L
                    || tare >= gross || net != gross - tare || secondAt < firstAt || !(("shuttle".equals(mode) && tare > 0)
                            || ("direct".equals(mode) && tare == 0 && sequence == 1)))
                throw new IllegalArgumentException("Putaran timbang tidak valid.");
        }
    }

    /**
     * A payment row can be a single full payment, an installment or a grouped settlement,
     * depending on its sequence and entries.
     */
    public static final class Payment {
        public final String id, transactionId, recipient, staff; public final long amount, paidAt, previousPaid, totalPaid; public final int sequence;
        public final List<Payment> entries;
        /**
         * Single full payment: transactionId equals id, sequence is 0 and totalPaid equals amount.
         */
        public Payment(String id, String recipient, String staff, long amount, long paidAt) {
            this(id, id, recipient, staff, amount, paidAt, 0, 0, amount, Collections.emptyList());
        }
        /**
         * Installment: checks run after delegation, so the row must have sequence 1 or more, a
         * positive amount, and totalPaid equal to previousPaid plus amount, with overflow
         * throwing.
         */
        public Payment(String id, String transactionId, String recipient, String staff, long amount,
                long paidAt, int sequence, long previousPaid, long totalPaid) {
            this(id, transactionId, recipient, staff, amount, paidAt, sequence, previousPaid, totalPaid, Collections.emptyList());
            if (sequence < 1 || amount <= 0 || previousPaid < 0 || totalPaid != Math.addExact(previousPaid, amount))
                throw new IllegalArgumentException("Rincian pembayaran tidak valid.");
        }
        /**
         * Used for settlements and the other constructors; it stores an unmodifiable copy of
         * entries and only rejects negative amounts.
         */
        private Payment(String id, String transactionId, String recipient, String staff, long amount,
                long paidAt, int sequence, long previousPaid, long totalPaid, List<Payment> entries) {
            this.id = required(id); this.transactionId = required(transactionId); this.recipient = required(recipient); this.staff = required(staff);
            this.amount = amount; this.paidAt = paidAt; this.sequence = sequence;
            this.previousPaid = previousPaid; this.totalPaid = totalPaid;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            if (amount < 0) throw new IllegalArgumentException("Nominal pembayaran tidak valid.");
        }
        public void verify(Receipt r) {
            // A payment must name the receipt and its recipient, may not predate the second
            // weighing and may not exceed amountDue. A sequence-0 payment is only valid under
            // schema 1 and must equal the full total.
            if (!transactionId.equals(r.id) || !recipient.equals(r.recipient) || paidAt < r.secondAt
                    || amount > r.amountDue || (sequence == 0 && (r.paymentSchema != 1 || amount != r.total)))
                throw new IllegalArgumentException("Pembayaran tidak cocok dengan nota " + r.no + ".");
        }
    }

    /**
     * Mutable totals filled by summarize; amounts are rupiah and weights are grams.
     */
    public static final class Summary {
        public long purchases, netGrams, payableGrams, cashOut, outstanding; public int receiptCount, unpaidCount;
    }

    /**
     * Counts only receipts whose second weighing falls in the period, and adds to outstanding
     * whatever remaining reports above zero. A receipt missing from paid counts as wholly unpaid.
     */
    public static Summary summarize(Period period, List<Receipt> receipts, List<CashEntry> cash, Map<String, Payment> paid) {
        Summary s = new Summary(); java.util.Set<String> ids = new java.util.HashSet<>();
        for (Receipt r : receipts) {
            // Duplicate ids are checked before the period filter, so a repeated receipt outside
            // the period still fails the report.
            if (!ids.add(r.id)) throw new IllegalArgumentException("Nota duplikat dalam laporan.");
            if (!period.contains(r.secondAt)) continue;
            s.receiptCount++; s.purchases = Math.addExact(s.purchases, r.total);
            s.netGrams = Math.addExact(s.netGrams, r.net); s.payableGrams = Math.addExact(s.payableGrams, r.payable);
            long owed = remaining(r, paid.get(r.id)); if (owed > 0) { s.unpaidCount++; s.outstanding = Math.addExact(s.outstanding, owed); }
        }
        // Cash totals come from CashEntry for the same period, separately from the receipt loop.
        s.cashOut = CashEntry.totalOut(period, cash);
        return s;
    }

    /**
     * Ignores periods; keeps receipts with money still owed, ordered by second weighing time, and
     * the stable sort leaves ties in input order.
     */
    public static List<Receipt> unpaid(List<Receipt> receipts, Map<String, Payment> paid) {
        List<Receipt> result = new ArrayList<>(); java.util.Set<String> ids = new java.util.HashSet<>();
        for (Receipt r : receipts) {
            if (!ids.add(r.id)) throw new IllegalArgumentException("Nota duplikat.");
            if (remaining(r, paid.get(r.id)) > 0) result.add(r);
        }
        result.sort(Comparator.comparingLong(x -> x.secondAt)); return result;
    }

    /**
     * Half-open interval in epoch millis: start is included and end is excluded.
     */
    public static final class Period {
        public final long start, end; public final String label;
        private Period(long start, long end, String label) { this.start = start; this.end = end; this.label = label; }
        /**
         * Runs from midnight to the next midnight in WIB, labelled with the full Indonesian date.
         */
        public static Period day(LocalDate day) { return new Period(dayStart(day), dayStart(day.plusDays(1)), day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", ID))); }
        /**
         * Runs from the first of the month to the first of the next month, labelled with the month
         * name and year.
         */
        public static Period month(LocalDate day) { LocalDate first = day.withDayOfMonth(1); return new Period(dayStart(first), dayStart(first.plusMonths(1)), first.format(DateTimeFormatter.ofPattern("MMMM yyyy", ID))); }
        public boolean contains(long at) { return at >= start && at < end; }
    }

    /**
     * Truck trip weighed empty and loaded; net is the difference in grams.
     */
    public static final class Haul {
        public final String id, no, plate, driver, destination, staffFirst, staffFinal;
        public final long empty, loaded, net, firstAt, secondAt;
        public Haul(String id, String no, String plate, String driver, String destination, long empty, long loaded, long net,
                long firstAt, long secondAt, String staffFirst, String staffFinal) {
            this.id = required(id); this.no = required(no); this.plate = required(plate); this.driver = required(driver);
            this.destination = required(destination); this.empty = empty; this.loaded = loaded; this.net = net;
            this.firstAt = firstAt; this.secondAt = secondAt; this.staffFirst = required(staffFirst); this.staffFinal = required(staffFinal);
            // Loaded must exceed empty and stay at or below 200000000, and times may not run
            // backwards.
            if (empty <= 0 || loaded <= empty || loaded > 200_000_000L || net != loaded - empty || secondAt < firstAt)
                throw new IllegalArgumentException("Berat atau waktu perjalanan tidak valid.");
        }
    }

    /**
     * Trip count and net grams for one plate and destination pair; groupHauls fills it.
     */
    public static final class HaulGroup {
        public final String plate, destination; public int count; public long grams;
        HaulGroup(String plate, String destination) { this.plate = plate; this.destination = destination; }
    }

    /**
     * Sums net grams; overflow throws ArithmeticException.
     */
    static long hauledGrams(List<Haul> hauls) {
        long total = 0;
        for (Haul h : hauls) total = Math.addExact(total, h.net);
        return total;
    }

    /**
     * Applies CashEntry.estimatedNet2 to each haul's net before summing, with overflow checks.
     */
    static long hauledNet2Grams(List<Haul> hauls) {
        long total = 0;
        for (Haul h : hauls) total = Math.addExact(total, CashEntry.estimatedNet2(h.net));
        return total;
    }

    /**
     * Groups hauls by plate and destination, keeping first-seen order.
     */
    public static List<HaulGroup> groupHauls(List<Haul> hauls) {
        Map<String, HaulGroup> grouped = new LinkedHashMap<>();
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Haul h : hauls) {
            // Any repeated haul id fails the whole grouping.
            if (!ids.add(h.id)) throw new IllegalArgumentException("Perjalanan duplikat.");
            // Plate and destination are joined with a bar to form the map key.
            String key = h.plate + "|" + h.destination;
            HaulGroup group = grouped.get(key);
            if (group == null) { group = new HaulGroup(h.plate, h.destination); grouped.put(key, group); }
            group.count++; group.grams = Math.addExact(group.grams, h.net);
        }
        // LinkedHashMap keeps groups in the order each pair first appears.
        return new ArrayList<>(grouped.values());
    }

    private static String required(String value) {
        // Whitespace-only text counts as missing, but the value is returned untrimmed.
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("Data nota atau pembayaran belum lengkap.");
        return value;
    }

    private Domain() {}
}
