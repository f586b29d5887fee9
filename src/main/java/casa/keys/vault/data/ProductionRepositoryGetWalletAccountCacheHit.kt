package casa.keys.vault.data

/**
 * Passes the cached object to onSuccess.
 */
class ProductionRepositoryGetWalletAccountCacheHit(
    private val onSuccess: (Any) -> Unit,
    private val cacheObj: Any
){
    public fun run() {
        onSuccess(cacheObj)
    }
}
