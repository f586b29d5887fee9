package casa.keys.vault.data

/**
 * Passes the cached object to onSuccess; the cast to Any never fails.
 */
class ProductionRepositoryGetWalletAccountInlinedDoAuthGetCache1Block1(
    private val onSuccess: (Any) -> Unit,
    private val cacheObj: Any
){
    public fun run() {
        onSuccess(cacheObj)
    }
}
