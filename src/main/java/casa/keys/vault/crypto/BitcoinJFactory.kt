/*
 * Builds a Bitcoin instance from a BIP39 seed phrase. The network enum picks bitcoinj mainnet or
 * testnet3 parameters, and a BitcoinJImpl built with them loads the phrase before it is returned.
 */
package casa.keys.vault.crypto

import casa.keys.vault.Bitcoin
import casa.keys.vault.BitcoinFactory
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.params.AbstractBitcoinNetParams
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.params.TestNet3Params

class BitcoinJFactory : BitcoinFactory {
    override fun createFromSeed(network: BitcoinFactory.Network,
                                seedPhrase: String,
                                keyPathPurpose: ChildNumber,
                                keyPathAccount: Int): Bitcoin {
        val params: AbstractBitcoinNetParams = when (network) {
            BitcoinFactory.Network.Mainnet -> MainNetParams.get()
            BitcoinFactory.Network.Testnet -> TestNet3Params.get()
        }

        // apply returns the BitcoinJImpl itself, so the caller gets it already loaded. Account is
        // passed before purpose here.
        return BitcoinJImpl(params).apply {
            loadBIP39Phrase(seedPhrase, keyPathAccount, keyPathPurpose)
        }
    }
}
