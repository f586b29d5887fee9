/*
 * Casts the response to WalletAccount for onSuccess; a null or other type makes the cast throw.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletAccount

class ProductionRepositoryGetWalletAccountSuccess(
    private val onSuccess: (WalletAccount) -> Unit,
    private val respObj: Any?
){
    public fun run() {
        onSuccess(respObj as WalletAccount)
    }
}
