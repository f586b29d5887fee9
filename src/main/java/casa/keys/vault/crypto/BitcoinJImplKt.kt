package casa.keys.vault.crypto

import java.nio.ByteBuffer
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Coin
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.core.Utils
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script

fun ByteArray.toHexString() = Utils.HEX.encode(this)

fun dp(i: Int, isHardened: Boolean = false) = ChildNumber(i, isHardened)

fun List<ChildNumber>.print() = this.map { "${it.i}${if (it.isHardened) "'" else ""}" }.joinToString("/")

/**
 * The BIP143 digest that a segwit input signs (see SegwitTransaction.kt).
 */
fun Transaction.hashForSignatureWitness(inputIndex: Int, scriptCode: ByteArray, prevValue: Coin, type: Transaction.SigHash, anyoneCanPay: Boolean) =
    hashForSignatureWitness(inputIndex, scriptCode, prevValue, type, anyoneCanPay, this)

fun Transaction.hashForSignatureWitness(inputIndex: Int, scriptCode: Script, prevValue: Coin, type: Transaction.SigHash, anyoneCanPay: Boolean) =
    hashForSignatureWitness(inputIndex, scriptCode.program, prevValue, type, anyoneCanPay, this)

/**
 * The witness of each input, in input order.
 */
val Transaction.witnesses: List<TransactionWitness> get() = inputs.map { it.witness }

/**
 * The key serialized as a BIP49 "ypub" (testnet "upub"): the xpub's fields under the P2SH-P2WPKH
 * version bytes.
 */
fun DeterministicKey.serializeSegWitPubB58(params: NetworkParameters): String {
    val ser = serializePublic(params)
    ByteBuffer.wrap(ser).putInt(if (params is MainNetParams) 0x049d7cb2 else 0x044a5262)
    return Base58.encode(ser + Sha256Hash.hashTwice(ser).copyOf(4))
}
