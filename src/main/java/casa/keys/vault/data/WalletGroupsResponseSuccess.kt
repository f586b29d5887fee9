/*
 * A suspendable action that casts the response object to List<WalletGroup> before calling
 * onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletGroup

class WalletGroupsResponseSuccess(val onSuccess: (Any?) -> Unit, val respObj: Any?) :
        suspend () -> Unit {
    override suspend fun invoke() {
        onSuccess(this.respObj as List<WalletGroup>)
    }

}
