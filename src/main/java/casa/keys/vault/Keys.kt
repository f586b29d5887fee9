package casa.keys.vault

import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.crypto.ChildNumber

/**
 * Services needed for creation and reading of keys.
 */
interface Keys {
  /**
   * Return a collection of strings corresponding to the words of a mnemonic.
   */
  fun generateKeys(): List<String>

  /**
   * Return the serialized xpub of a particular mnemonic.
   */
  fun getXPub(mnemonic: String, hdPath: List<Int>): String

  /**
   * Returns the serialized ypub derived from a root xpub.
   */
  fun getYPub(rootXPub: String, hdPath: List<ChildNumber>, netParams: NetworkParameters): String?
}
