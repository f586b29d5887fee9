/*
 * Fetches purchase transaction history from the vault API, returning the pair's first value.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.BuyBitcoinTx

internal suspend fun reducePurchaseHistoryD(
    reducer: ForceIngestReducer,
): List<BuyBitcoinTx> {
    return reducer.vaultApiClient.getPurchaseTxHistory().first
}
