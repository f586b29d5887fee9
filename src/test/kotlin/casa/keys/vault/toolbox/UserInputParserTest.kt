package casa.keys.vault.toolbox

import casa.keys.vault.crypto.addressIsValid
import casa.keys.vault.crypto.scannedStringIsValid
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** What a pasted or scanned payment string is read as: address, coin, amount and memo. */
@OptIn(ExperimentalUnsignedTypes::class)
class UserInputParserTest {
    private val mainnet = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
    private val testnet = "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx"
    private val ether = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"

    @Test
    fun paymentUrisGiveAddressAmountInSmallestUnitsAndMemo() {
        assertEquals(EnteredInvoice(mainnet, Bitcoin, BigInteger.valueOf(150_000), "Order 42"),
            UserInputParser.parse("BITCOIN:$mainnet?amount=0.0015&label=Shop&message=Order%2042"))
        assertEquals(EnteredInvoice(testnet, TestBitcoin), UserInputParser.parse("bitcoin:$testnet"))
        assertEquals(EnteredInvoice(ether, TestEthereum, BigInteger.valueOf(1000)), UserInputParser.parse("ethereum:$ether@5?value=1e3"))
        assertNull(UserInputParser.parse("bitcoin:$mainnet?amount=lots"))
    }

    @Test
    fun plainAddressesAreCheckedForTheirCoin() {
        assertEquals(EnteredInvoice(mainnet, Bitcoin), UserInputParser.parse(" $mainnet\n"))
        assertEquals(Bitcoin, UserInputParser.parse("1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa")?.coin)
        assertEquals(Ethereum, UserInputParser.parse(ether)?.coin)
        // A wrong ERC-55 checksum, and a bech32 address with one character changed, are refused.
        assertNull(UserInputParser.parse(ether.replace('a', 'A')))
        assertNull(UserInputParser.parse(mainnet.replace("fyu", "fyv")))
        // The coin's bech32 prefix must match, and a scanned URI is cut down to its address.
        assertFalse(addressIsValid(testnet, Bitcoin))
        assertEquals(mainnet, scannedStringIsValid("bitcoin:$mainnet?amount=1", Bitcoin))
        assertNull(scannedStringIsValid("ethereum:$mainnet", Bitcoin))
    }
}
