/*
 * Hands a caught exception to onFailure unchanged.
 */
package casa.keys.vault.data

class ProductionRepositoryGetWalletAccountException(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception
){
    public fun run() {
        onFailure(e)
    }
}
