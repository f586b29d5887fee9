package casa.keys.vault.model.sendwyre

/**
 * Represents the user's biographical information.
 */
data class SendWyreBioInfo(
    val firstName: String,
    val lastName: String,
    val email: String,
    val addressStreet1: String,
    val addressStreet2: String? = null,
    val addressCity: String,
    val addressState: String,
    val addressPostalCode: String,
    val addressCountry: String,
    val phone: String
)
