/*
 * Holds a reducer, a wallet group id and a CasaReduxState until load runs; the reducer's
 * vaultApiClient is read only at that point.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletBalance
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.util.walletGroupBalanceMap

internal class WalletGroupBalanceSummaryLoader(
    private val reducer: ForceIngestReducer,
    private val walletGroupId: String,
    private val reduxState: CasaReduxState
) {

    /**
     * Passes the reduxState given at construction, together with walletGroupId, to
     * walletGroupBalanceMap.
     */
    suspend fun load(): Map<String, WalletBalance> =
        walletGroupBalanceMap(
            reducer.vaultApiClient,
            walletGroupId,
            reduxState
        )
}
