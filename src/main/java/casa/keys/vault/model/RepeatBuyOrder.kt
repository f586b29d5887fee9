/*
 * Describes a recurring purchase order and filters lists down to their active orders.
 */
package casa.keys.vault.model

import java.math.BigDecimal

import org.joda.time.DateTime

data class RepeatBuyOrder(
    val id: String,
    val frequency: String,
    val currencyAmount: BigDecimal,
    val currencyCode: String,
    val destinationCurrency: String,
    val walletAccountId: String,
    val active: Boolean,
    val nextPurchaseDate: DateTime? = null,
    val updatedAt: DateTime,
    val createdAt: DateTime,
    val terminationReason: String? = null
) {
    /**
     * Recomputed on each access by matching frequency against each BuyFrequency enumStr; an
     * unmatched string throws IllegalStateException.
     */
    val frequencyEnum: BuyFrequency get() =
        BuyFrequency.values().find{ it.enumStr == frequency } ?: throw IllegalStateException("could not parse $frequency")
}

/**
 * Keeps list order and returns an empty list when none are active.
 */
fun List<RepeatBuyOrder>.allActive(): List<RepeatBuyOrder> = filter{ it.active }
