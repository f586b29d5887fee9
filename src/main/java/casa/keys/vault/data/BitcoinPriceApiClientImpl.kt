/*
 * Fetches current prices with a GET to the configured price URL and reshapes the response into a
 * map from fiat currency to coin to price. The request itself is built and sent by ApiClient.
 */
package casa.keys.vault.data

import casa.keys.vault.BitcoinPriceApiClient
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.transformPriceResponseToCurrencyObject

import io.ktor.http.HttpMethod

class BitcoinPriceApiClientImpl(
    userAgentVersion: String,
    gitHash: String,
    val casaPriceUrl: String
) : ApiClient(userAgentVersion, gitHash), BitcoinPriceApiClient {
    override suspend fun getCurrentPrice(): Map<FiatCurrency, Map<Coin, Double>> {
        // Only the second element of the returned pair reaches the transform.
        return doCallInner(
            HttpMethod.Get,
            "$casaPriceUrl/v2/ticker.json"
        ).second.let { transformPriceResponseToCurrencyObject(it) }
    }

    companion object : LoggerCompanion(BitcoinPriceApiClientImpl::class)
}
