/*
 * Fetches the wallet account named by the action's id through the reducer's API client, returning
 * the client's full pair of account and Int.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction

internal class WalletAccountLoader(
    private val reducer: ForceIngestReducer,
    private val action: ForceIngestWalletAccountAction
) {

    suspend fun load(): Pair<WalletAccount, Int> =
        reducer.vaultApiClient.getWalletAccount(action.walletAccountId)
}
