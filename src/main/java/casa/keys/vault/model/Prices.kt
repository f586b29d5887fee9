/*
 * Holds USD prices for two coins and maps a coin short code to one of them.
 */
package casa.keys.vault.model

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin

@Deprecated(message = "older version", ReplaceWith(""))
data class Prices(
    val BTC: Price,
    val ETH: Price
) {
    data class Price(
        val USD: Double
    )

    fun get(coinShortCode: String): Double =
        when {
            coinShortCode == Bitcoin.shortCode -> BTC.USD
            coinShortCode == Ethereum.shortCode -> ETH.USD
            /**
             * The test coin and any unknown or mismatched code are priced as BTC.
             */
            coinShortCode == TestBitcoin.shortCode -> BTC.USD
            else -> BTC.USD
        }
}
