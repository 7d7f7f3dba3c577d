/*
 * Immutable record of one deletion audit whose constructor rejects inconsistent data by throwing
 * IllegalArgumentException. The type must be an accepted audit type, and both ids must pass
 * ReceiptNotice.validId. The id must equal "delete_" plus the receipt id, e.g. receipt "r7" needs
 * id "delete_r7". Both timestamps must be positive. total may be null but never negative. number,
 * plate, staff and message are not checked. title maps "receipt_deleted" to one label and every
 * other accepted type to the cancelled-weighing label.
 */
package id.valvaria.pemilik;

final class AuditEvent {
    final String id, type, receiptId, number, plate, staff, message;
    final long deletedAt, createdAt;
    final Long total;
    final boolean paid;

    AuditEvent(String id, String type, String receiptId, String number,
               String plate, String staff, String message, long deletedAt,
               long createdAt, Long total, boolean paid) {
        if (!ReceiptNotice.auditType(type) || !ReceiptNotice.validId(receiptId)
                || !ReceiptNotice.validId(id)
                || !id.equals("delete_" + receiptId) || deletedAt <= 0
                || createdAt <= 0 || total != null && total < 0) {
            throw new IllegalArgumentException(
                    "Identitas atau waktu audit tidak valid.");
        }
        this.id = id;
        this.type = type;
        this.receiptId = receiptId;
        this.number = number;
        this.plate = plate;
        this.staff = staff;
        this.message = message;
        this.deletedAt = deletedAt;
        this.createdAt = createdAt;
        this.total = total;
        this.paid = paid;
    }

    String title() {
        return "receipt_deleted".equals(type) ? "Nota dihapus"
                : "Timbang 1 dibatalkan";
    }
}
