/*
 * Wraps an optional error code and message, and maps known codes to a typed category.
 */
package casa.keys.vault.model

data class ErrorResponse(
    val error: Error? = null
) {

    /**
     * Returns null when the error or its code is missing or the code is unlisted. Matching is
     * exact, so any change of case or spelling also gives null.
     */
    val type: Type?
        get() = error?.code?.let {
            when (it) {
                "email-validation-error" -> Type.EmailValidationError
                "try_lower_fee_rate" -> Type.SendAmountTooSmall
                "max-active-repeat-buy-orders" -> Type.MaxActiveRepeatBuyOrders
                "insufficient_funds" -> Type.InsufficientFunds
                else -> null
            }
        }

    data class Error(
        val code: String? = null,
        val message: String? = null
    )

    enum class Type {
        EmailValidationError,
        SendAmountTooSmall,
        MaxActiveRepeatBuyOrders,
        InsufficientFunds,
    }
}
