/*
 * Fetches purchase history through the reducer's API client and keeps only the pair's first
 * element.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.BuyBitcoinTx

internal class PurchaseHistoryLoader(
    private val reducer: ForceIngestReducer
) {

    suspend fun load(): List<BuyBitcoinTx> =
        reducer.vaultApiClient.getPurchaseTxHistory().first
}
