/*
 * Checks that an owner payment's loaded history agrees with the stored payment totals before the
 * caller relies on them.
 */
package id.valvaria.pemilik;

import java.util.List;

final class PaymentLedger {
    static void verify(Domain.Payment ownerPayment, boolean loaded, long paymentCount,
            long paymentTotal, String totalEntry, long totalUpdatedAt) {
        if (ownerPayment == null || ownerPayment.sequence != -1) {
            if (loaded) throw new IllegalArgumentException("Riwayat pembayaran belum lengkap. Muat ulang.");
            return;
        }
        List<Domain.Payment> steps = Domain.paymentHistory(ownerPayment);
        Domain.Payment step = steps.get(steps.size() - 1);
        // Passes only when loaded, the step count equals paymentCount, the amount equals
        // paymentTotal, and the last step's ID and paidAt equal totalEntry and totalUpdatedAt.
        if (!loaded || paymentCount != steps.size() || paymentTotal != ownerPayment.amount
                || !step.id.equals(totalEntry) || step.paidAt != totalUpdatedAt)
            throw new IllegalArgumentException("Riwayat pembayaran sedang berubah atau belum lengkap. Muat ulang.");
    }
    private PaymentLedger() { }
}
