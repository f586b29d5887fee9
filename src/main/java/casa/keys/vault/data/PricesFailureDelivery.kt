/*
 * Runnable that passes a stored exception to the onFailure callback.
 */
package casa.keys.vault.data

class PricesFailureDelivery(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception,
) : Runnable {
    override fun run() {
        onFailure(e)
    }
}
