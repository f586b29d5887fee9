/*
 * Loads wallet groups from the vault client and keeps the result's first component.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletGroup

suspend fun KeysetDataLoadReducer.fetchWalletGroups(): List<WalletGroup> =
    vaultApiClient.getWalletGroups().first
