/*
 * Fetches cosigning wallet groups through the vault client, returning only the `first` part of its
 * result.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletGroup

internal suspend fun fetchCosigningWalletGroups(reducer: KeysetDataLoadReducer): List<WalletGroup> {
    return reducer.vaultApiClient.getCosigningWalletGroups().first
}
