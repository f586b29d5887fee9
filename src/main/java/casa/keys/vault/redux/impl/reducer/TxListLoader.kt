/*
 * Fetches transactions for the action's wallet account id through the reducer's API client. Unlike
 * the other loaders, it returns the whole pair, so callers also get the HttpResponse.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.HttpResponse
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction

internal class TxListLoader(
    private val reducer: ForceIngestReducer,
    private val action: ForceIngestWalletAccountAction
) {

    suspend fun load(): Pair<List<CasaTx.Transaction>, HttpResponse> =
        reducer.vaultApiClient.getWalletAccountTransactions(action.walletAccountId)
}
