/*
 * Validates the data map of a push message and turns it into an immutable notice for completed
 * receipts, the two audit types and cash or haul operations. from returns null for any payload
 * with a missing or unsafe id, so every notice it builds has ids that pass validId and can be
 * joined as path segments in key(). The constructors clean the receipt number for display and fill
 * deviceUid, falling back to legacyDeviceUid when no valid one is sent. title() builds the heading
 * from type and number.
 */
package id.valvaria.pemilik;

import java.util.Map;
import java.util.regex.Pattern;

/** Receipt push notice parsed from a data payload. */
final class ReceiptNotice {
  /**
   * Accepts only lowercase hex in the 8-4-4-4-12 UUID layout; uppercase letters fail.
   */
  private static final Pattern UUID_SUFFIX = Pattern.compile(
      "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  /**
   * For operation notices receiptId holds the event id.
   */
  final String uid, businessId, receiptId, number;
  final String type, auditId;
  final String deviceUid;
  ReceiptNotice(String uid, String businessId, String receiptId, String number) {
    // Defaults to a completed receipt with an empty audit id.
    this(uid, businessId, receiptId, number, "receipt_completed", "");
  }
  ReceiptNotice(String uid, String businessId, String receiptId,
      String number, String type, String auditId) {
    this(uid, businessId, receiptId, number, type, auditId, null);
  }

  private ReceiptNotice(String uid, String businessId, String receiptId,
      String number, String type, String auditId, String deviceUid) {
    this.uid = uid;
    this.businessId = businessId;
    this.receiptId = receiptId;
    this.type = type;
    this.auditId = auditId;
    this.deviceUid = validId(deviceUid) ? deviceUid
        : legacyDeviceUid(type, receiptId);
    // Strip control characters and cap the length for display.
    String safe = number == null ? "" : number.replaceAll(
        "[\\p{Cntrl}]", "").trim();
    // After control characters are removed and the text trimmed, the number is cut to 100
    // characters and is never null, so title() can call isEmpty on it.
    this.number = safe.substring(0, Math.min(100, safe.length()));
  }

  static ReceiptNotice completed(String uid, String businessId,
      String receiptId, String number, String deviceUid) {
    return new ReceiptNotice(uid, businessId, receiptId, number,
        "receipt_completed", "", deviceUid);
  }

  /** Derives the device uid from ids shaped "<uid>_<uuid>" when none is sent. */
  private static String legacyDeviceUid(String type, String targetId) {
    // Cash notices never derive a device uid.
    if (targetId == null || "cash_opening".equals(type)
        || "cash_topup".equals(type)) return "";
    // The last underscore is used so the uid part may itself contain underscores; 0 or -1 means no
    // uid precedes it. Example: "op_7_" followed by a UUID gives "op_7".
    int boundary = targetId.lastIndexOf('_');
    if (boundary <= 0) return "";
    String suffix = targetId.substring(boundary + 1);
    if (!UUID_SUFFIX.matcher(suffix).matches()) return "";
    String uid = targetId.substring(0, boundary);
    return validId(uid) ? uid : "";
  }

  static boolean auditType(String type) {
    return "receipt_deleted".equals(type)
        || "weigh1_cancelled".equals(type);
  }

  boolean isAudit() {
    return auditType(type);
  }

  static boolean operationType(String type) {
    return "cash_opening".equals(type)
        || "cash_topup".equals(type)
        || "haul_completed".equals(type);
  }

  boolean isOperation() {
    return operationType(type);
  }

  boolean isCash() {
    return "cash_opening".equals(type) || "cash_topup".equals(type);
  }

  boolean isHaul() {
    return "haul_completed".equals(type);
  }

  String targetId() { return receiptId; }

  static ReceiptNotice from(Map<String, String> data) {
    if (data == null) return null;
    String type = data.get("type");
    String number;
    if (operationType(type)) {
      String ownerUid = data.get("ownerUid");
      String businessId = data.get("businessId");
      String eventId = data.get("eventId");
      String targetId = data.get("targetId");
      // An operation payload must carry the same id as eventId and targetId. That id becomes
      // receiptId, and the number stays empty.
      if (!validId(ownerUid) || !validId(businessId)
          || !validId(eventId) || !eventId.equals(targetId)) return null;
      return new ReceiptNotice(ownerUid, businessId, eventId, "",
          type, "", data.get("deviceUid"));
    }
    if (!"receipt_completed".equals(type) && !auditType(type)) return null;
    String uid = data.get("ownerUid");
    String businessId = data.get("businessId");
    String receiptId = data.get("receiptId");
    number = data.get("receiptNo");
    // The 100-character limit is checked on the raw number, before the constructor strips it. A
    // missing number is allowed and becomes empty.
    if (!validId(uid) || !validId(businessId)
        || !validId(receiptId)
        || (number != null && number.length() > 100)) return null;
    String auditId = auditType(type) ? data.get("auditId") : "";
    // Both audit types require auditId to be exactly "delete_" followed by the receipt id.
    if (auditType(type)
        && (!validId(auditId) || !auditId.equals("delete_" + receiptId))) {
      return null;
    }
    return new ReceiptNotice(uid, businessId, receiptId, number, type,
        auditId, data.get("deviceUid"));
  }

  /**
   * Rejects null, empty, longer than 180 characters, any slash, "." and "..", and control
   * characters, so an id can serve as one path segment.
   */
  static boolean validId(String value) {
    return value != null && !value.isEmpty() && value.length() <= 180
        && !value.contains("/") && !value.equals(".") && !value.equals("..")
        && value.chars().noneMatch(Character::isISOControl);
  }

  /**
   * Examples: a receipt gives uid/businessId/receiptId, an audit gives
   * uid/businessId/audit/auditId, and a cash top-up gives
   * uid/businessId/operations/cash_topup/eventId.
   */
  String key() {
    String object = isAudit() ? "audit/" + auditId
        : isOperation() ? "operations/" + type + "/" + receiptId : receiptId;
    return uid + "/" + businessId + "/" + object;
  }

  String title() {
    if (isCash()) {
      return "cash_opening".equals(type)
          ? "Saldo awal dicatat"
          : "Saldo operator ditambah";
    }
    if (isHaul()) return "Buah diangkut ke pabrik";
    String prefix = "receipt_deleted".equals(type)
        ? "Nota dihapus"
        : "weigh1_cancelled".equals(type)
        ? "Timbang 1 dibatalkan"
        : "Nota baru";
    // The number is appended only when non-empty, with one space before it.
    return prefix + (number.isEmpty() ? "" : " " + number);
  }
}
