/*
 * Fetches repeat buy orders through the reducer's API client, dropping the second element of the
 * returned pair.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.RepeatBuyOrder

internal class RepeatBuyOrdersLoader(
    private val reducer: ForceIngestReducer
) {

    suspend fun load(): List<RepeatBuyOrder> =
        reducer.vaultApiClient.getRepeatBuyOrders().first
}
