/*
 * A suspendable action that passes the stored cache object, unchanged, to onSuccess.
 */
package casa.keys.vault.data

class WalletGroupsCacheSuccess(val onSuccess: (Any?) -> Unit, val cacheObj: Any?) : suspend () -> Unit {
    override suspend fun invoke() {
        onSuccess(this.cacheObj)
    }

}
