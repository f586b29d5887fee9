package casa.keys.vault.data

/**
 * Chain ID 1 is Ethereum mainnet, used when signing single-key transactions. "{0}" in the
 * template takes the transaction id.
 */
object Ethereum : Coin(
    shortCode = "ETH",
    name = "Ethereum",
    uriPrefix = "ethereum",
    blockExplorerTemplate = "https://etherscan.io/tx/{0}",
    bech32hrp = "",
    purchaseExplorerTemplate = "",
    shortName = "Ethereum",
    numConfs = 1,
    chainId = 1
)
