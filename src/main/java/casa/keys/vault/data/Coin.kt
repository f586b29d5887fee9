/*
 * Defines the supported coins as a sealed hierarchy of constant objects, with lookups between a
 * coin, its short code and a numeric coin-type code; unknown codes give null.
 */
package casa.keys.vault.data

sealed class Coin(
    val shortCode: String,
    val name: String,
    val uriPrefix: String,
    val blockExplorerTemplate: String,
    val bech32hrp: String,
    val purchaseExplorerTemplate: String,
    val shortName: String,
    val numConfs: Int,
    val chainId: Int? = null,
    val numDigits: Int = 7
) {
    /**
     * Works as the inverse of fromCoinTypeCode: Ethereum gives 60, which maps back to Ethereum,
     * and every code not listed, Bitcoin's included, gives 0.
     */
    val toCoinTypeCode
        get() = when (shortCode) {
            TestBitcoin.shortCode -> 1
            Ethereum.shortCode -> 60
            TestEthereum.shortCode -> 61
            else -> 0
        }

    val isBitcoin get() = shortCode == Bitcoin.shortCode || shortCode == TestBitcoin.shortCode
    val isEthereum get() = shortCode == Ethereum.shortCode || shortCode == TestEthereum.shortCode

    companion object {
        fun fromShortCode(shortCode: String) = when (shortCode) {
            Bitcoin.shortCode -> Bitcoin
            TestBitcoin.shortCode -> TestBitcoin
            Ethereum.shortCode -> Ethereum
            TestEthereum.shortCode -> TestEthereum
            else -> null
        }

        fun fromCoinTypeCode(coinTypeCode: Int) = when (coinTypeCode) {
            0 -> Bitcoin
            1 -> TestBitcoin
            60 -> Ethereum
            61 -> TestEthereum
            else -> null
        }

        /**
         * Leaves out TestEthereum.
         */
        fun sorted() = listOf(Bitcoin, TestBitcoin, Ethereum)
    }
}

val Coins = arrayOf(Bitcoin, TestBitcoin, Ethereum, TestEthereum)
/**
 * Searches Coins one by one; for every listed code the result matches fromShortCode.
 */
val String.toCoin get() = Coins.firstOrNull { it.shortCode == this }
