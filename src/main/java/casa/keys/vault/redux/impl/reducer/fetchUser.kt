/*
 * Loads the current user from the vault client and keeps the result's first component.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.User

suspend fun KeysetDataLoadReducer.fetchUser(): User =
    vaultApiClient.getUser().first
