/*
 * Fetches cosigning wallet groups, returning just the pair's first value.
 */
package casa.keys.vault.redux.impl.reducer

internal suspend fun reduceCosigningWalletGroupsD(reducer: ForceIngestReducer) =
    reducer.vaultApiClient.getCosigningWalletGroups().first
