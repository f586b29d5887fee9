/*
 * Fetches the purchase transaction history through the vault client, returning only the result's
 * `first` part.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.BuyBitcoinTx

internal suspend fun fetchBuyBitcoinTxs(reducer: KeysetDataLoadReducer): List<BuyBitcoinTx> {
    return reducer.vaultApiClient.getPurchaseTxHistory().first
}
