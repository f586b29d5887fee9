/*
 * Holds median prices for BTC and ETH, each keyed by currency.
 */
package casa.keys.vault.redux.impl.composite

data class PricesResponse(val median: Median) {
    data class Median(val BTC: Map<String, Double>, val ETH: Map<String, Double>)
}
