/*
 * Loads the user's commerce info from the vault client and keeps the first component.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.UserCommerceInfo

suspend fun KeysetDataLoadReducer.fetchUserCommerce(): UserCommerceInfo =
    vaultApiClient.getUserCommerceInfo().first
