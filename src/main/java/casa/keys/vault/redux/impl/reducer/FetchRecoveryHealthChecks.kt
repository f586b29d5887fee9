/*
 * Fetches recovery health checks through the vault client, returning only the `first` part of its
 * result.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.RecoveryHealthCheck

internal suspend fun fetchRecoveryHealthChecks(reducer: KeysetDataLoadReducer): List<RecoveryHealthCheck> {
    return reducer.vaultApiClient.getRecoveryHealthChecks().first
}
