/*
 * Merges one wallet group's balances, fetched through the shared utility with the reducer's vault
 * client, into the caller's map.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.util.walletGroupBalanceMap

internal suspend fun loadWalletGroupBalances(
    balances: MutableMap<String, WalletBalance>,
    reducer: KeysetDataLoadReducer,
    group: WalletGroup,
    reduxState: ReduxState
) {
    // The cast throws unless the state is a CasaReduxState, and putAll replaces entries whose keys
    // already exist.
    balances.putAll(walletGroupBalanceMap(reducer.vaultApiClient, group.id, reduxState as CasaReduxState))
}
