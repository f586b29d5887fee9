package casa.keys.vault.crypto

import casa.keys.vault.BitcoinFactory
import casa.keys.vault.model.CasaTx
import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.SegwitAddress
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.ScriptBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Keys from a seed phrase, and the signatures made with them (BIP39, BIP32, BIP143). */
class BitcoinJKeysTest {
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private val params = MainNetParams.get()

    @Test
    fun phraseGivesTheBip84AccountKeyAndAddress() {
        // The BIP84 test vector: account m/84'/0'/0' of this phrase, and its first receiving address.
        val xpub = BitcoinJKeys().getXPub(phrase, listOf(84, 0, 0))
        val account = DeterministicKey.deserializeB58(xpub, params)
        val first = HDKeyDerivation.deriveChildKey(HDKeyDerivation.deriveChildKey(account, 0), 0)
        assertEquals("0330d54fd0dd420a6e5f8d3624f5f3482cae350f79d5f0753bf5beef9c2d91af3c", first.publicKeyAsHex)
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", SegwitAddress.fromKey(params, first).toBech32())
    }

    @Test
    fun multiSigSignatureAndMessageSignatureVerify() {
        val signer = BitcoinJFactory().createFromSeed(BitcoinFactory.Network.Mainnet, phrase, dp(49, true), 0)
        // The key the app signs with for receive address 3 of account 0: m/49'/0/0/0/3.
        val root = BitcoinJImpl.getRootKeyFromSeedPhrase(phrase)
        val key = root.get(listOf(dp(49, true), dp(0), dp(0), dp(0), dp(3)), false, true)

        // A 2-of-3 P2WSH spend, as the server sends it: the witness is OP_0 then the multisig script.
        val others = listOf(ECKey(), ECKey())
        val multisig = ScriptBuilder.createMultiSigOutputScript(2, listOf(key) + others)
        val prevHash = Sha256Hash.of("funding".toByteArray())
        val tx = Transaction(params).apply {
            addInput(prevHash, 1, ScriptBuilder().build())
            addOutput(Coin.valueOf(40_000), SegwitAddress.fromKey(params, others[0]))
        }
        val witness = ScriptBuilder().smallNum(0).build().program + multisig.program
        val input = CasaTx.Input(CasaTx.Prevout(prevHash.toString(), 1), "", witness.toHexString(), 0xffffffffL, "addr")
        val utxo = CasaTx.Utxo("u", "addr", "BTC", false, null, 3, listOf(key.publicKeyAsHex), null, "", "", "", "w", 50_000)
        val casaTx = CasaTx(tx.bitcoinSerialize().toHexString(), CasaTx.Tx("h", "w", 1, listOf(input), ""),
            mapOf("$prevHash/1" to utxo))

        val sig = signer.signMultiSigTxData(casaTx).single()
        val sigHash = tx.hashForWitnessSignature(0, multisig, Coin.valueOf(50_000), Transaction.SigHash.ALL, false)
        assertTrue(ECKey.verify(sigHash.bytes, org.bitcoinj.core.Utils.HEX.decode(sig), key.pubKey))

        // A message is signed with m/49'/0/0/0/0 of the given purpose, coin type and account.
        val messageSig = signer.signBitcoinMessage("sig-id", dp(0), dp(49, true), dp(0))
        val messageKey = root.get(listOf(dp(49, true), dp(0), dp(0), dp(0), dp(0)), false, true)
        assertEquals(messageKey.publicKeyAsHex, ECKey.signedMessageToKey("sig-id", messageSig).publicKeyAsHex)
    }
}
