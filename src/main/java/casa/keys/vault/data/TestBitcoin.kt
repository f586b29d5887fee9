package casa.keys.vault.data

/**
 * Bitcoin on testnet: "tb" is the bech32 prefix of testnet addresses, and "{0}" in each template
 * takes the transaction id.
 */
object TestBitcoin : Coin(
    shortCode = "TBTC",
    name = "Bitcoin Testnet",
    uriPrefix = "bitcoin",
    blockExplorerTemplate = "https://blockstream.info/testnet/tx/{0}",
    bech32hrp = "tb",
    purchaseExplorerTemplate = "https://dash.testwyre.com/track/{0}",
    shortName = "Testnet",
    numConfs = 1
)
