/*
 * Runnable that casts the parsed response to Prices and passes it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.Prices

class PricesSuccessDelivery(
    private val onSuccess: (Prices) -> Unit,
    private val respObj: Any?,
) : Runnable {
    override fun run() {
        onSuccess(respObj as Prices)
    }
}
