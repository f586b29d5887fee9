/*
 * Returns current prices from the reducer's price client, keyed by fiat currency and then by coin,
 * unchanged.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.data.Coin
import casa.keys.vault.redux.impl.composite.FiatCurrency

internal suspend fun fetchBitcoinPrice(reducer: KeysetDataLoadReducer): Map<FiatCurrency, Map<Coin, Double>> {
    return reducer.bitcoinPriceApiClient.getCurrentPrice()
}
