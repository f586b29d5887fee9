package casa.keys.vault.data

/**
 * Chain ID 1 is Ethereum mainnet, used when signing single-key transactions.
 */
object Ethereum : Coin(
    shortCode = "ETH",
    label = "Ethereum",
    slug = "ethereum",
    referenceUrlPattern = "https://etherscan.io/tx/{0}",
    rpcClientUrl = "",
    dataUrl = "",
    network = "Ethereum",
    maxConfirmations = 1,
    chainId = 1
)
