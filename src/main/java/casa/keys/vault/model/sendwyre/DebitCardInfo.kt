/*
 * Carries debit card details as nullable strings that each default to null when omitted.
 */
package casa.keys.vault.model.sendwyre

data class DebitCardInfo(

        val cardNumber: String? = null,
        val cardHolderName: String? = null,
        val expiryMonth: String? = null,
        val expiryYear: String? = null,
        val securityCode: String? = null
)
