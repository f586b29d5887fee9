/*
 * Generates BIP39 mnemonics and derives extended public keys from them with bitcoinj. The init
 * block replaces the process-wide MnemonicCode.INSTANCE with the bundled English list, checked
 * against the given hash, so later mnemonic work in the process uses that list. getXPub caches its
 * results per instance, keyed by a hash of the mnemonic and the path.
 */
package casa.keys.vault.crypto

import casa.keys.vault.Keys
import casa.keys.vault.sha256
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.wallet.DeterministicKeyChain
import java.security.SecureRandom

class BitcoinJKeys : Keys {
    private val mappedRootXPubs: MutableMap<String, String> = mutableMapOf()

    init {
        // Load the mnemonic code from the bundled English BIP39 word list
        MnemonicCode.INSTANCE = MnemonicCode(
                BIP39_WORDLIST_EN.byteInputStream(),
                "ad90bf3beb7b0eb7e5acd74727dc0da96e0a280a258354e7293fb7e211ac03db")
    }

    /**
     * A new SecureRandom seeds a fresh deterministic key chain, and that chain's mnemonic words
     * are returned.
     */
    override fun generateKeys() = DeterministicKeyChain.builder().random(SecureRandom()).build().mnemonicCode as List<String>

    override fun getXPub(mnemonic: String, hdPath: List<Int>): String {
        // The list's toString is appended, so one mnemonic with different paths gets separate
        // cache entries.
        val mapKey = sha256(mnemonic + hdPath)

        return mappedRootXPubs.getOrPut(mapKey) {
            getRootKey(mnemonic).let {
                // Every path element becomes a hardened ChildNumber, and mainnet parameters are
                // used whatever the network.
                BitcoinJImpl.getRootKeyPub58(it, MainNetParams.get(), hdPath.map { e -> ChildNumber(e, true) })
            }
        }
    }

    /**
     * Splitting on single spaces only counts the words. Fewer than 12 throws
     * IllegalArgumentException.
     */
    private fun getRootKey(mnemonic: String) = mnemonic.split(" ").let { words ->
        require(words.size >= 12) { "mnemonic word list must be 13 words, was ${words.size}." }
        BitcoinJImpl.getRootKeyFromSeedPhrase(mnemonic)
    }

    override fun getYPub(rootXPub: String, hdPath: List<ChildNumber>, netParams: NetworkParameters): String {
        return BitcoinJImpl.getYPubKey(rootXPub, hdPath, netParams)
    }
}
