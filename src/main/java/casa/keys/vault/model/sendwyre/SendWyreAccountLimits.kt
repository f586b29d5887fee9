/*
 * Holds ACH limits nested by two string keys and reads the USD available amount under three fixed
 * outer keys.
 */
package casa.keys.vault.model.sendwyre

import java.math.BigDecimal
import kotlinx.serialization.Contextual

data class SendWyreAccountLimits(
        val ACH: Map<String, Map<String, Limit>>? = null
) {

    data class Limit(
            val availIn: @Contextual BigDecimal,
            var origIn: @Contextual BigDecimal = BigDecimal.valueOf(0)
    ) {
        // Falls back to availIn, then zero, when origIn is missing.
        init {
            origIn = origIn ?: availIn ?: BigDecimal.valueOf(0)
        }
    }

    /**
     * Each getter returns null when ACH, the outer key or the "USD" entry is absent.
     */
    val achWeeklyLimit: BigDecimal?
        get() = ACH?.get("168")?.get("USD")?.availIn
    val achMonthlyLimit: BigDecimal?
        get() = ACH?.get("720")?.get("USD")?.availIn
    val achYearlyLimit: BigDecimal?
        get() = ACH?.get("8760")?.get("USD")?.availIn
}
