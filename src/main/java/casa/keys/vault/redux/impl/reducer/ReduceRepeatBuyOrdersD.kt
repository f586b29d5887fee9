/*
 * Fetches repeat buy orders from the vault API and returns only the pair's first value.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.RepeatBuyOrder

internal suspend fun reduceRepeatBuyOrdersD(
    reducer: ForceIngestReducer,
): List<RepeatBuyOrder> {
    return reducer.vaultApiClient.getRepeatBuyOrders().first
}
