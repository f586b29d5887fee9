/*
 * Holds a mailing address as optional strings, each defaulting to null when absent.
 */
package casa.keys.vault.model.sendwyre

data class ACHAddress(
        val street1: String? = null,
        val street2: String? = null,
        val city: String? = null,
        val state: String? = null,
        val postalCode: String? = null,
        val country: String? = null
)
