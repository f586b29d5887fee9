/*
 * Deferred action passing the captured exception to the failure callback.
 */
package casa.keys.vault.data

class CoSigningWalletGroupsDeliverFailure(
    private val onFailure: (Any) -> Unit,
    private val e: Exception
){
    suspend operator fun invoke() = onFailure(e)
}
