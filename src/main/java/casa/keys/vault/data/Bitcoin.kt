/*
 * Defines the mainnet Bitcoin constants; chainId and numDigits keep the Coin defaults.
 */
package casa.keys.vault.data

object Bitcoin : Coin(
    shortCode = "BTC",
    name = "Bitcoin",
    uriPrefix = "bitcoin",
    blockExplorerTemplate = "https://blockstream.info/tx/{0}",
    bech32hrp = "bc",
    purchaseExplorerTemplate = "https://dash.sendwyre.com/track/{0}",
    shortName = "Bitcoin",
    numConfs = 1
)
