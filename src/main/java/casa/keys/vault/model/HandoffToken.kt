/*
 * Holds a token with an optional user id and a required integer expiry.
 */
package casa.keys.vault.model

data class HandoffToken(
    val userId: String?,
    val token: String?,
    val expiresIn: Int
)
