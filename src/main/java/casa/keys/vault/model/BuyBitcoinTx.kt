/*
 * Holds one bitcoin purchase record with its amounts kept as strings, and counts the days left on
 * a pending ACH purchase.
 */
package casa.keys.vault.model

import org.joda.time.DateTime
import org.joda.time.Days

data class BuyBitcoinTx(
    val id: String,
    val status: String? = null,
    val createdAt: DateTime,
    val updatedAt: DateTime,
    val walletAccountId: String,
    val currencyAmount: String,
    val currencyAmountWithFees: String? = null,
    val destinationAmount: String? = null,
    val destinationAddress: String? = null,
    val txId: String? = null,
    val paymentSource: String? = null,
    val statusDetail: String? = null,
    val vendor: String? = null,
    val vendorId: String? = null,
    val currencyCode: String? = null
) {
    fun achDelay(): Int? {
        if (paymentSource == "ACH" && status == "PENDING") {
            val tx = createdAt.withTimeAtStartOfDay().plusDays(8)
            // The deadline is midnight eight days after the creation day, and only whole days
            // count. With 4.5 days left this returns 4, and once the deadline has passed it
            // returns 1.
            return Days.daysBetween(DateTime.now(), tx).days.coerceAtLeast(1)
        }
        return null
    }
}
