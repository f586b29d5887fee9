/*
 * Loads the application status through the reducer's vault API client.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.ApplicationStatus

internal suspend fun fetchApplicationStatus(reducer: KeysetDataLoadReducer): ApplicationStatus {
    // Only the `first` part of the client's result is returned.
    return reducer.vaultApiClient.getApplicationStatus().first
}
