/*
 * Suspend-invokable action that hands the stored exception to the failure callback.
 */
package casa.keys.vault.data

class CoSigningWalletGroupsDeliverException(
    private val onFailure: (Any) -> Unit,
    private val e: Exception
){
    suspend operator fun invoke() = onFailure(e)
}
