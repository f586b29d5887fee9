package casa.keys.vault.model.sendwyre

import casa.keys.vault.redux.impl.composite.FiatCurrency
import org.joda.time.DateTime
import java.math.BigDecimal

/**
 * buyOrderId is a var and takes part in equals and hashCode, so setting it changes the hash of an
 * instance already stored in a hash-based set or map. statusHistories defaults to empty but may
 * still be null.
 */
data class SendWyreTransfer(
    /** The Transfer identifier.  */
    val id: String,
    /** The source amount of the transfer.  */
    val sourceAmount: Double,
    /** The destination amount of the transfer.  */
    val destAmount: BigDecimal,
    /** The status of the transfer.  */
    val status: String,
    /** An optional message describing the status.  */
    val message: String? = null,
    /** The customId of the transfer.  */
    val customId: String? = null,
    /** The exchange rate between source and destination currencies.  */
    val exchangeRate: Double,
    /** The creation date of the transfer.  */
    val createdAt: DateTime,
    /** Fees charged for the transfer, per currency.  */
    val fees: Fees,
    /** Total fee charged for the transfer.  */
    val totalFees: Double,
    /** The date when the transfer was completed.  */
    val completedAt: DateTime? = null,
    /** The date when the transfer expires.  */
    val expiresAt: DateTime? = null,
    /** Indicates the status for REVERSING state.  */
    val reversingSubStatus: String? = null,
    /** The reason the transfer is being reversed.  */
    val reversalReason: String? = null,
    /** PendingSubStatus for PENDING status.  */
    val pendingSubStatus: String? = null,
    /** The destination of the transfer.  */
    val dest: String,
    /** The blockchain transaction of the transfer.  */
    val blockchainTx: String? = null,
    /** A list of history statuses associated with this transfer.  */
    val statusHistories: List<StatusHistory>? = emptyList(),
    /** The buy order for this transfer.  */
    var buyOrderId: String? = null
) {

    data class StatusHistory(
        /** The unique ID for the status history.  */
        val id: String,
        /** The date and time the status history was created.  */
        val createdAt: DateTime,
        /** The state of the status history.  */
        val state: String,
        /** The statusDetail of the status history.  */
        val statusDetail: String,
        /** The statusOrder of the status history.  */
        val statusOrder: Int
    )

    /**
     * Only BTC is required; the fiat fees default to null.
     */
    data class Fees(
        val BTC: Double,
        val USD: Double? = null,
        val CAD: Double? = null,
        val AUD: Double? = null,
        val GBP: Double? = null,
        val EUR: Double? = null,
        val CHF: Double? = null
    ) {
        /**
         * Returns null when no fee was given for that currency. The BTC fee is read from BTC
         * directly, never through this.
         */
        fun feeForCurrency(fiatCurrency: FiatCurrency): Double? {
            // The when has no else branch, so a FiatCurrency value added later stops this from
            // compiling until it gets a branch here.
            return when (fiatCurrency) {
                FiatCurrency.USD -> USD
                FiatCurrency.EUR -> EUR
                FiatCurrency.GBP -> GBP
                FiatCurrency.AUD -> AUD
                FiatCurrency.CAD -> CAD
                FiatCurrency.CHF -> CHF
            }
        }
    }
}
