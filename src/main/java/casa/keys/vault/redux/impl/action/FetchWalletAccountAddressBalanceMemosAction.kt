/*
 * Names a wallet account; the mutable addressBalanceMemos starts null and can be filled in later.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.AddressBalanceMemos

data class FetchWalletAccountAddressBalanceMemosAction(
    val walletAccountId: String,
    var addressBalanceMemos: List<AddressBalanceMemos>? = null
) : VaultAuthenticatedAction()
