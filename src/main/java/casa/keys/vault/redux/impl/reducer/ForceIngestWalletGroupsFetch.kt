/*
 * Fetches wallet groups through the reducer's API client, returning only the result's first
 * component.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletGroup

internal class ForceIngestWalletGroupsFetch(private val reducer: ForceIngestReducer) {
    suspend operator fun invoke(): List<WalletGroup> = reducer.vaultApiClient.getWalletGroups().first
}
