/*
 * Turns Firestore DocumentSnapshot records and SyncDocument records into domain objects, throwing
 * IllegalArgumentException on the first missing or mistyped field. Every converter comes in two
 * overloads, one per record type, with identical field lists, checks and messages, so a change to
 * one must be copied to the other. Each reads through three helpers: number accepts only Long or
 * Integer, time turns a Timestamp into epoch milliseconds, and text rejects null or blank strings.
 * contains() selects optional fields: an absent field takes a default, but a present one must pass
 * the same strict check.
 */
package id.valvaria.pemilik;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import id.valvaria.sync.SyncDocument;

public final class Data {
    /**
     * Holds a business and its subscription. Both constructors reject any plan other than 1, 3 or
     * 10 devices and any status other than "active" or "suspended", so maxDevices 5 or status
     * "trial" fails.
     */
    public static final class Business {
        public final String id, name, ownerUid, state, ownerName;
        public final int max;
        public final long end;
        public Business(DocumentSnapshot document, String ownerName) {
            id = document.getId();
            name = text(document, "name");
            ownerUid = text(document, "ownerUid");
            state = text(document, "status");
            // ownerName comes from the caller, not from the document.
            this.ownerName = ownerName;
            max = (int) number(document, "maxDevices");
            end = time(document, "subscriptionEndsAt");
            // This check runs after every field read has succeeded, so a complete document can
            // still be rejected here.
            if (!(max == 1 || max == 3 || max == 10) || !(state.equals("active") ||
                    state.equals("suspended"))) {
                throw new IllegalArgumentException("Data langganan tidak valid.");
            }
        }
        /**
         * Same fields and checks as the DocumentSnapshot constructor.
         */
        public Business(SyncDocument document, String ownerName) {
            id = document.getId();
            name = text(document, "name");
            ownerUid = text(document, "ownerUid");
            state = text(document, "status");
            this.ownerName = ownerName;
            max = (int) number(document, "maxDevices");
            end = time(document, "subscriptionEndsAt");
            if (!(max == 1 || max == 3 || max == 10) || !(state.equals("active") ||
                    state.equals("suspended"))) {
                throw new IllegalArgumentException("Data langganan tidak valid.");
            }
        }
        /**
         * active() checks against the current clock on every call, so the same object can turn
         * from active to expired without being reloaded.
         */
        public boolean active() { return Domain.live(state, end, System.currentTimeMillis()); }
        public String badge() {
            // Suspension takes precedence: a suspended business shows "Ditangguhkan" whatever
            // active() returns, and otherwise the label follows active().
            return state.equals("suspended") ? "Ditangguhkan" : active() ? "Aktif" : "Kedaluwarsa";
        }
    }

    /**
     * A missing field (null), a Double such as 5.0 or a numeric string all throw, and the message
     * names the field and the document id.
     */
    public static long number(DocumentSnapshot document, String field) {
        Object value = document.get(field);
        if (value instanceof Long || value instanceof Integer) return ((Number) value).longValue();
        throw new IllegalArgumentException("Data " + field + " tidak valid pada " + document.getId());
    }

    public static long time(DocumentSnapshot document, String field) {
        Timestamp value = document.getTimestamp(field);
        if (value == null) {
            throw new IllegalArgumentException("Waktu " + field + " tidak tersedia pada " + document.getId());
        }
        // The value is converted to milliseconds since the epoch, which drops any part below one
        // millisecond.
        return value.toDate().getTime();
    }

    public static String text(DocumentSnapshot document, String field) {
        String value = document.getString(field);
        // Whitespace-only values count as missing, but an accepted value is returned untrimmed, so
        // " A " keeps its spaces.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Data " + field + " belum lengkap pada " + document.getId());
        }
        return value;
    }

    /**
     * Only receipts whose status is exactly "completed" are converted; any other status, or none,
     * throws.
     */
    public static Domain.Receipt receipt(DocumentSnapshot document) {
        if (!"completed".equals(document.getString("status"))) {
            throw new IllegalArgumentException("Nota belum selesai.");
        }
        // Without paymentSchema the receipt gets schema 1, zero withholding and totalRp as the
        // amount due, so totalRp 1500000 gives an amount due of 1500000; with it, withholdingRp
        // and amountDueRp are required. The presence of weighingMode likewise gates roundCount and
        // lastRoundId, whose defaults are "normal", 1 and "", while tareMethod and sharedTareId
        // each default to "" on their own. Math.toIntExact throws ArithmeticException, not
        // IllegalArgumentException, when a count exceeds the int range.
        return new Domain.Receipt(document.getId(),
                text(document, "receiptNo"), text(document, "businessName"),
                text(document, "driver"), text(document, "recipient"),
                text(document, "plate"), text(document, "staffFirst"),
                text(document, "staffFinal"), time(document, "firstAt"),
                time(document, "secondAt"), number(document, "grossGrams"),
                number(document, "tareGrams"), number(document, "netGrams"),
                number(document, "deductionGrams"), number(document, "payableGrams"),
                number(document, "priceRpPerKg"), number(document, "refractionBps"),
                number(document, "totalRp"),
                document.contains("paymentSchema")
                        ? Math.toIntExact(number(document, "paymentSchema")) : 1,
                document.contains("paymentSchema")
                        ? number(document, "withholdingRp") : 0L,
                number(document, document.contains("paymentSchema")
                        ? "amountDueRp" : "totalRp"),
                document.contains("weighingMode")
                        ? text(document, "weighingMode") : "normal",
                document.contains("weighingMode")
                        ? Math.toIntExact(number(document, "roundCount")) : 1,
                document.contains("weighingMode")
                        ? text(document, "lastRoundId") : "",
                document.contains("tareMethod") ? text(document, "tareMethod") : "",
                document.contains("sharedTareId") ? text(document, "sharedTareId") : "");
    }

    static AuditEvent audit(DocumentSnapshot document) {
        // eventType is read first, so a blank eventType is reported before a mistyped totalRp.
        String event = text(document, "eventType");
        Object value = document.get("totalRp");
        // totalRp is optional here: an absent value gives null, and a present one, zero included,
        // must be an integer type.
        if (value != null && !(value instanceof Long) && !(value instanceof Integer)) {
            throw new IllegalArgumentException("Total audit tidak valid.");
        }
        // paid is true only when the field holds Boolean true; a missing field gives false.
        return new AuditEvent(document.getId(), event, text(document, "receiptId"),
                text(document, "receiptNo"), text(document, "plate"),
                text(document, "staffName"), text(document, "message"),
                time(document, "deletedAt"), time(document, "createdAt"),
                value == null ? null : ((Number) value).longValue(),
                Boolean.TRUE.equals(document.getBoolean("paid")));
    }

    /**
     * The document id must equal its transactionId, so this form holds at most one payment per
     * transaction.
     */
    public static Domain.Payment payment(DocumentSnapshot document) {
        String transaction = text(document, "transactionId");
        if (!document.getId().equals(transaction) ||
                !"cash".equals(document.getString("method"))) {
            throw new IllegalArgumentException("Identitas pembayaran tidak valid.");
        }
        return new Domain.Payment(transaction, text(document, "recipient"),
                text(document, "staffName"), number(document, "amountRp"),
                time(document, "paidAt"));
    }

    /**
     * Each entry has its own id and carries transactionId as a field, together with its sequence
     * and running totals. Those totals are taken as stored, not recomputed from other entries.
     */
    public static Domain.Payment paymentEntry(DocumentSnapshot document) {
        // A missing or non-cash method throws before any other field is read.
        if (!"cash".equals(document.getString("method"))) {
            throw new IllegalArgumentException("Metode pembayaran tidak valid.");
        }
        return new Domain.Payment(document.getId(), text(document, "transactionId"),
                text(document, "recipient"), text(document, "staffName"),
                number(document, "amountRp"), time(document, "paidAt"),
                Math.toIntExact(number(document, "sequence")),
                number(document, "previousPaidRp"), number(document, "totalPaidRp"));
    }

    /**
     * No status check is made, and tareMethod, sharedTareId and deviceUid each default to "" when
     * absent.
     */
    public static Domain.WeighingRound round(DocumentSnapshot document) {
        // sequence must fit an int, and the cumulative gross and tare are taken as stored rather
        // than summed from other rounds.
        return new Domain.WeighingRound(document.getId(),
                text(document, "transactionId"), text(document, "mode"),
                Math.toIntExact(number(document, "sequence")),
                number(document, "grossGrams"), number(document, "tareGrams"),
                number(document, "netGrams"), number(document, "cumulativeGrossGrams"),
                number(document, "cumulativeTareGrams"),
                time(document, "firstAt"), time(document, "secondAt"),
                text(document, "staffFirst"), text(document, "staffFinal"),
                document.contains("tareMethod") ? text(document, "tareMethod") : "",
                document.contains("sharedTareId") ? text(document, "sharedTareId") : "",
                document.contains("deviceUid") ? text(document, "deviceUid") : "");
    }

    public static Domain.SharedTare sharedTare(DocumentSnapshot document) {
        // exists() is checked first so a missing document reports that the measurement is
        // unavailable, instead of failing on transactionId.
        if (!document.exists()) {
            throw new IllegalArgumentException("Pengukuran tara bersama belum tersedia.");
        }
        return new Domain.SharedTare(document.getId(), text(document, "transactionId"),
                text(document, "deviceUid"), number(document, "tareGrams"),
                time(document, "measuredAt"), text(document, "staffName"));
    }

    public static Domain.Haul haul(DocumentSnapshot document) {
        // Only trips whose status is exactly "completed" are converted.
        if (!"completed".equals(document.getString("status"))) {
            throw new IllegalArgumentException("Perjalanan belum selesai.");
        }
        return new Domain.Haul(document.getId(), text(document, "tripNo"),
                text(document, "plate"), text(document, "driver"),
                text(document, "destination"), number(document, "emptyGrams"),
                number(document, "loadedGrams"), number(document, "netGrams"),
                time(document, "firstAt"), time(document, "secondAt"),
                text(document, "staffFirst"), text(document, "staffFinal"));
    }

    /**
     * Every field is required and none has a default, sourceId included.
     */
    static CashEntry cashEntry(DocumentSnapshot document) {
        return new CashEntry(document.getId(), text(document, "deviceUid"),
                text(document, "kind"), number(document, "amountRp"),
                text(document, "direction"), text(document, "category"),
                text(document, "description"), text(document, "staffName"),
                time(document, "occurredAt"), text(document, "sourceId"));
    }

    private Data() {}

    /**
     * The SyncDocument overloads below repeat the DocumentSnapshot ones field for field, including
     * their messages and defaults.
     */
    public static long number(SyncDocument document, String field) {
        Object value = document.get(field);
        if (value instanceof Long || value instanceof Integer) return ((Number) value).longValue();
        throw new IllegalArgumentException("Data " + field + " tidak valid pada " + document.getId());
    }

    public static long time(SyncDocument document, String field) {
        Timestamp value = document.getTimestamp(field);
        if (value == null) {
            throw new IllegalArgumentException("Waktu " + field + " tidak tersedia pada " + document.getId());
        }
        return value.toDate().getTime();
    }

    public static String text(SyncDocument document, String field) {
        String value = document.getString(field);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Data " + field + " belum lengkap pada " + document.getId());
        }
        return value;
    }

    public static Domain.Receipt receipt(SyncDocument document) {
        if (!"completed".equals(document.getString("status"))) {
            throw new IllegalArgumentException("Nota belum selesai.");
        }
        // Same defaults as the DocumentSnapshot receipt: a record without paymentSchema takes its
        // amount due from totalRp, and one without weighingMode counts as a single "normal" round.
        return new Domain.Receipt(document.getId(),
                text(document, "receiptNo"), text(document, "businessName"),
                text(document, "driver"), text(document, "recipient"),
                text(document, "plate"), text(document, "staffFirst"),
                text(document, "staffFinal"), time(document, "firstAt"),
                time(document, "secondAt"), number(document, "grossGrams"),
                number(document, "tareGrams"), number(document, "netGrams"),
                number(document, "deductionGrams"), number(document, "payableGrams"),
                number(document, "priceRpPerKg"), number(document, "refractionBps"),
                number(document, "totalRp"),
                document.contains("paymentSchema")
                        ? Math.toIntExact(number(document, "paymentSchema")) : 1,
                document.contains("paymentSchema")
                        ? number(document, "withholdingRp") : 0L,
                number(document, document.contains("paymentSchema")
                        ? "amountDueRp" : "totalRp"),
                document.contains("weighingMode")
                        ? text(document, "weighingMode") : "normal",
                document.contains("weighingMode")
                        ? Math.toIntExact(number(document, "roundCount")) : 1,
                document.contains("weighingMode")
                        ? text(document, "lastRoundId") : "",
                document.contains("tareMethod") ? text(document, "tareMethod") : "",
                document.contains("sharedTareId") ? text(document, "sharedTareId") : "");
    }

    static AuditEvent audit(SyncDocument document) {
        // As in the DocumentSnapshot version, a blank eventType is reported before a mistyped
        // totalRp.
        String event = text(document, "eventType");
        Object value = document.get("totalRp");
        if (value != null && !(value instanceof Long) && !(value instanceof Integer)) {
            throw new IllegalArgumentException("Total audit tidak valid.");
        }
        return new AuditEvent(document.getId(), event, text(document, "receiptId"),
                text(document, "receiptNo"), text(document, "plate"),
                text(document, "staffName"), text(document, "message"),
                time(document, "deletedAt"), time(document, "createdAt"),
                value == null ? null : ((Number) value).longValue(),
                Boolean.TRUE.equals(document.getBoolean("paid")));
    }

    public static Domain.Payment payment(SyncDocument document) {
        String transaction = text(document, "transactionId");
        // Same identity rule: the id must match transactionId and method must be "cash".
        if (!document.getId().equals(transaction) ||
                !"cash".equals(document.getString("method"))) {
            throw new IllegalArgumentException("Identitas pembayaran tidak valid.");
        }
        return new Domain.Payment(transaction, text(document, "recipient"),
                text(document, "staffName"), number(document, "amountRp"),
                time(document, "paidAt"));
    }

    public static Domain.Payment paymentEntry(SyncDocument document) {
        // A non-cash method throws before any field read.
        if (!"cash".equals(document.getString("method"))) {
            throw new IllegalArgumentException("Metode pembayaran tidak valid.");
        }
        return new Domain.Payment(document.getId(), text(document, "transactionId"),
                text(document, "recipient"), text(document, "staffName"),
                number(document, "amountRp"), time(document, "paidAt"),
                Math.toIntExact(number(document, "sequence")),
                number(document, "previousPaidRp"), number(document, "totalPaidRp"));
    }

    public static Domain.WeighingRound round(SyncDocument document) {
        // Only the three optional fields default to "", and the rest are required.
        return new Domain.WeighingRound(document.getId(),
                text(document, "transactionId"), text(document, "mode"),
                Math.toIntExact(number(document, "sequence")),
                number(document, "grossGrams"), number(document, "tareGrams"),
                number(document, "netGrams"), number(document, "cumulativeGrossGrams"),
                number(document, "cumulativeTareGrams"),
                time(document, "firstAt"), time(document, "secondAt"),
                text(document, "staffFirst"), text(document, "staffFinal"),
                document.contains("tareMethod") ? text(document, "tareMethod") : "",
                document.contains("sharedTareId") ? text(document, "sharedTareId") : "",
                document.contains("deviceUid") ? text(document, "deviceUid") : "");
    }

    public static Domain.SharedTare sharedTare(SyncDocument document) {
        // exists() is checked before any field is read, as in the DocumentSnapshot version.
        if (!document.exists()) {
            throw new IllegalArgumentException("Pengukuran tara bersama belum tersedia.");
        }
        return new Domain.SharedTare(document.getId(), text(document, "transactionId"),
                text(document, "deviceUid"), number(document, "tareGrams"),
                time(document, "measuredAt"), text(document, "staffName"));
    }

    public static Domain.Haul haul(SyncDocument document) {
        // Trips that are not completed throw here.
        if (!"completed".equals(document.getString("status"))) {
            throw new IllegalArgumentException("Perjalanan belum selesai.");
        }
        return new Domain.Haul(document.getId(), text(document, "tripNo"),
                text(document, "plate"), text(document, "driver"),
                text(document, "destination"), number(document, "emptyGrams"),
                number(document, "loadedGrams"), number(document, "netGrams"),
                time(document, "firstAt"), time(document, "secondAt"),
                text(document, "staffFirst"), text(document, "staffFinal"));
    }

    static CashEntry cashEntry(SyncDocument document) {
        // All ten constructor values come from the document, and none may be missing or blank.
        return new CashEntry(document.getId(), text(document, "deviceUid"),
                text(document, "kind"), number(document, "amountRp"),
                text(document, "direction"), text(document, "category"),
                text(document, "description"), text(document, "staffName"),
                time(document, "occurredAt"), text(document, "sourceId"));
    }
}
