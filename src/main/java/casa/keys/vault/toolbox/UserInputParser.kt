package casa.keys.vault.toolbox

import casa.keys.vault.crypto.BitcoinUriUtils
import casa.keys.vault.crypto.addressIsValid
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum

/**
 * Reads what a user pasted or scanned to pay.
 */
object UserInputParser {
    /**
     * A bitcoin address, a BIP21 "bitcoin:" URI (amount in satoshis, its message as the memo), an
     * Ethereum address, or an ERC-681 "ethereum:<address>[@<chain id>][?value=<wei>]" URI. The coin
     * is the one whose addresses the address is valid for. Null when the string is none of these.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun parse(str: String): EnteredInvoice? {
        val input = str.trim()
        BitcoinUriUtils.getDataFromUriString(input)?.let { data ->
            val coin = listOf(Bitcoin, TestBitcoin).firstOrNull { addressIsValid(data.destinationAddress, it) } ?: return null
            return EnteredInvoice(data.destinationAddress, coin, data.amount, data.message)
        }
        if (input.startsWith("ethereum:", ignoreCase = true)) {
            val target = input.substringAfter(":").substringBefore("?").substringBefore("/").removePrefix("pay-")
            val chainId = target.substringAfter("@", "1").toIntOrNull() ?: return null
            val coin = listOf<Coin>(Ethereum, TestEthereum).firstOrNull { it.chainId == chainId } ?: return null
            val address = target.substringBefore("@")
            val value = input.substringAfter("?", "").split("&").firstOrNull { it.startsWith("value=") }
                ?.let { it.removePrefix("value=").toBigDecimalOrNull()?.toBigInteger() ?: return null }
            return if (addressIsValid(address, coin)) EnteredInvoice(address, coin, value) else null
        }
        return listOf(Bitcoin, TestBitcoin, Ethereum).firstOrNull { addressIsValid(input, it) }?.let { EnteredInvoice(input, it) }
    }
}
