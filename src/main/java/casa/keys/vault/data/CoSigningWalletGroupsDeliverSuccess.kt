/*
 * Deferred action handing the parsed response, cast to a WalletGroup list, to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletGroup

class CoSigningWalletGroupsDeliverSuccess(
    private val onSuccess: (Any) -> Unit,
    private val respObj: Any?
){
    suspend operator fun invoke() = onSuccess(respObj as List<WalletGroup>)
}
