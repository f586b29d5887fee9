/*
 * Authenticated action for one walletAccountId; walletAccount starts null and is writable.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.WalletAccount

internal data class GetWalletAccountAddressAction(
    val walletAccountId: String,
    var walletAccount: WalletAccount? = null
) : VaultAuthenticatedAction()
