package casa.keys.vault.model.sendwyre

import java.math.BigDecimal

/**
 * Represents a quote for an order.
 */
data class SendWyreOrderQuote(
    val sourceAmount: Double,
    val destAmount: BigDecimal,
    val exchangeRate: BigDecimal
)
