/*
 * Passes a stored, untyped cached value to a success callback on deliver.
 */
package casa.keys.vault.data

internal class WalletGroupsCacheDelivery(
        private val onSuccess: (result: Any?) -> Unit,
        private val cacheObj: Any?) {

    fun deliver() {
        onSuccess(cacheObj)
    }
}
