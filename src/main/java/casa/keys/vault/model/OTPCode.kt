/*
 * Holds a one-time-password secret and whether it is active, which defaults to true.
 */
package casa.keys.vault.model

data class OTPCode(
    val secret: String,
    val isActive: Boolean = true
)
