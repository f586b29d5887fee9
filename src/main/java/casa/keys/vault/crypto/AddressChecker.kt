/*
 * Checks addresses for a given Coin and pulls an address out of scanned text. scannedStringIsValid
 * strips an optional URI prefix and query, then passes the result to addressIsValid. For Bitcoin
 * networks that tries Base58 legacy parsing and falls back to the Bech32 check; for Ethereum it
 * applies ERC-55 checksum rules.
 */
package casa.keys.vault.crypto

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.params.TestNet3Params
import org.kethereum.erc55.hasValidERC55ChecksumOrNoChecksum
import org.kethereum.model.Address as KethereumAddress

fun addressIsValid(addr: String, coin: Coin): Boolean {
    return when(coin) {
        Bitcoin -> {
            try {
                LegacyAddress.fromBase58(MainNetParams.get(), addr)
                true
            } catch(ex: Exception) {
                Bech32Address.isValidAddress(addr, coin)
            }
        }
        TestBitcoin -> {
            try {
                LegacyAddress.fromBase58(TestNet3Params.get(), addr)
                true
            } catch(ex: Exception) {
                Bech32Address.isValidAddress(addr, coin)
            }
        }
        Ethereum, TestEthereum -> {
            KethereumAddress(addr).hasValidERC55ChecksumOrNoChecksum()
        }
    }
}

fun scannedStringIsValid(scannedStr: String?, coin: Coin): String? {
    if(scannedStr == null) return null
    val addr = try {
        when {
            // For example, if uriPrefix is "bitcoin", "bitcoin:abc?amount=1" yields "abc". Text
            // with some other scheme keeps its prefix, so "other:abc" becomes "other:abc" and then
            // fails validation.
            scannedStr.contains(":") -> (if(scannedStr.startsWith("${coin.uriPrefix}:", ignoreCase = true)) scannedStr.substring("${coin.uriPrefix}:".length) else scannedStr).substringBefore("?")
            else -> scannedStr
        }
    } catch(ex: Exception) {
        null
    }

    return when {
        addr == null -> null
        addressIsValid(addr, coin) -> addr
        else -> null
    }
}
