package casa.keys.vault.data

/**
 * Passes the caught exception to onFailure unchanged, without wrapping it.
 */
class ProductionRepositoryGetWalletAccountInlinedDoAuthGetCache1Block2Block2(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception
){
    public fun run() {
        onFailure(e)
    }
}
