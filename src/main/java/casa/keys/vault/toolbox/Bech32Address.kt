/*
 * Classifies a string as a mainnet or testnet Bech32 address by decoding it with bitcoinj and
 * checking its human-readable part.
 */
package casa.keys.vault.toolbox

import org.bitcoinj.core.Bech32

class Bech32Address {

    companion object {
        fun isValidMainnetBech32Address(bech32Address: String): Boolean {
            return try {
                val hrp = Bech32.decode(bech32Address).hrp

                // Only "bc" counts as mainnet, and any decode exception yields false.
                return hrp == "bc"
            } catch (ex: Exception) {
                false
            }
        }

        fun isValidTestnetBech32Address(bech32Address: String): Boolean {
            return try {
                val hrp = Bech32.decode(bech32Address).hrp

                // Only "tb" counts as testnet.
                return hrp == "tb"
            } catch (ex: Exception) {
                false
            }
        }
    }
}
