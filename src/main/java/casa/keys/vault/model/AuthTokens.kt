/*
 * Groups an optional token, refresh token and two-factor signature; each defaults to null.
 */
package casa.keys.vault.model

data class AuthTokens(
    val token: String? = null,
    val refreshToken: String? = null,
    val requiredTwoFactorSignature: CasaTx.Transaction.Signature? = null,
)
