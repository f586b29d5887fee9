/*
 * Fetches the current user through the reducer's API client, keeping the result's first component.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.User

internal class ForceIngestUserFetch(
    private val reducer: ForceIngestReducer
) {
    suspend operator fun invoke(): User = reducer.vaultApiClient.getUser().first
}
