package casa.keys.vault.crypto

import org.bitcoinj.core.Utils
import org.bitcoinj.crypto.ChildNumber

fun ByteArray.toHexString() = Utils.HEX.encode(this)

fun dp(i: Int, isHardened: Boolean = false) = ChildNumber(i, isHardened)

fun List<ChildNumber>.print() = this.map { "${it.i}${if (it.isHardened) "'" else ""}" }.joinToString("/")
