package casa.keys.vault.model.sendwyre

/**
 * Represents the transaction limits.
 */
data class SendWyreLimits(
    val dailyTotalSpent: Double,
    val weeklyTotalSpent: Double,
    val yearlyTotalSpent: Double,
    val dailyTotal: Double,
    val weeklyTotal: Double,
    val yearlyTotal: Double,
    val dailyRemaining: Double,
    val weeklyRemaining: Double,
    val yearlyRemaining: Double,
    val sourceCurrency: String? = null
)
