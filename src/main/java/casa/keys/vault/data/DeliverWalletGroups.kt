/*
 * Casts an untyped response to a list of wallet groups and passes it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletGroup

fun deliverWalletGroups(onSuccess: (List<WalletGroup>) -> Unit, respObj: Any) {
    onSuccess(respObj as List<WalletGroup>)
}
