/*
 * Holds optional language, region and currency settings, each defaulting to null.
 */
package casa.keys.vault.model

data class UserPreferences(
    val language: String? = null,
    val region: String? = null,
    val currency: String? = null,
)
