package casa.keys.vault.data

/**
 * Ether on the Goerli test network (chain ID 5); "{0}" in the template takes the transaction id.
 */
object TestEthereum : Coin(
    shortCode = "TETH",
    name = "Ethereum Testnet",
    uriPrefix = "ethereum",
    blockExplorerTemplate = "https://goerli.etherscan.io/tx/{0}",
    bech32hrp = "",
    purchaseExplorerTemplate = "",
    shortName = "Testnet",
    numConfs = 1,
    chainId = 5
)
