package casa.keys.vault.data

import casa.keys.vault.model.WalletBalance

/**
 * Hands the response object to [onSuccess] as a [WalletBalance].
 */
class WalletBalanceDelivery(private val onSuccess: (Any?) -> Unit, private val respObj: Any?) {
    fun invoke() {
        // A null or non-WalletBalance respObj throws here and never reaches onSuccess.
        onSuccess(respObj as WalletBalance)
    }
}
