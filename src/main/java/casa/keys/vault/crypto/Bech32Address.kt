/*
 * Accepts a string only if it decodes as Bech32 and its human-readable part equals coin.bech32hrp;
 * any decode error gives false.
 */
package casa.keys.vault.crypto

import casa.keys.vault.data.Coin
import org.bitcoinj.core.Bech32

class Bech32Address {
    companion object {
        fun isValidAddress(bech32Address: String, coin: Coin): Boolean {
            return try {
                Bech32.decode(bech32Address).hrp == coin.bech32hrp
            }  catch(ex: Exception) {
                false
            }
        }
    }
}
