/*
 * Fetches device groups, returning just the first value of the API's pair.
 */
package casa.keys.vault.redux.impl.reducer

internal suspend fun reduceDeviceGroupsD(reducer: ForceIngestReducer) =
    reducer.vaultApiClient.getDeviceGroups().first
