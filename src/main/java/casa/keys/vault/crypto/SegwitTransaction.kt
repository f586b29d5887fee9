/*
 * Computes the segwit (version 0 witness) signature hash for one input of a bitcoinj Transaction.
 * hashForSignatureWitness works out the anyone-can-pay flag, has createHashPreImage write the
 * fields in a fixed order, and hashes the result twice with SHA-256. The preimage holds three
 * commitments from hashPrevOuts, hashSequence and hashOutputs. Each is either a double SHA-256 of
 * selected input or output data, or 32 zero bytes when the sighash type leaves that data out. No
 * state is shared, and each call reads only the given transaction and arguments.
 */
package casa.keys.vault.crypto

import java.io.IOException
import java.math.BigInteger
import org.bitcoinj.core.Coin
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.Transaction.SigHash
import org.bitcoinj.core.UnsafeByteArrayOutputStream
import org.bitcoinj.core.Utils
import org.bitcoinj.core.VarInt
import org.bitcoinj.crypto.TransactionSignature

fun hashForSignatureWitness(
        inputIndex: Int,
        connectedScript: ByteArray,
        prevValue: Coin,
        type: SigHash,
        anyoneCanPay: Boolean,
        transaction: Transaction
): Sha256Hash {
    // The flag is taken from bit 0x80 of the combined sighash value, so it is true when passed in
    // or when type itself carries that bit; e.g. ALL with true gives 0x81, and 0x81 and 0x80 is
    // 0x80, so true.
    val anyoneCanPay = (TransactionSignature.calcSigHashValue(type, anyoneCanPay) and 0x80) == 0x80
    try {
        // The preimage is hashed twice with SHA-256, and the checked IOException is only rethrown
        // wrapped.
        return Sha256Hash.of(Sha256Hash.of(createHashPreImage(transaction, inputIndex, connectedScript, prevValue, type, anyoneCanPay)).bytes)
    } catch (e: IOException) {
        //never happen
        throw  RuntimeException(e)
    }
}

@Throws(IOException::class)
fun createHashPreImage(transaction: Transaction, inputIndex: Int, connectedScript: ByteArray, prevValue: Coin, sigHash: SigHash, anyoneCanPay: Boolean): ByteArray {
    val bos = UnsafeByteArrayOutputStream(256)

    Utils.uint32ToByteStreamLE(transaction.version, bos)

    bos.write(hashPrevOuts(anyoneCanPay, transaction))
    bos.write(hashSequence(anyoneCanPay, sigHash, transaction))
    // The signed input's outpoint goes in as txid bytes reversed, then a 4-byte little-endian
    // output index; an inputIndex out of range throws here.
    bos.write(transaction.inputs[inputIndex].outpoint.hash.reversedBytes)
    Utils.uint32ToByteStreamLE(transaction.inputs[inputIndex].outpoint.index, bos)
    // Script length as a Bitcoin VarInt, e.g. a 25-byte script becomes the single byte 0x19.
    bos.write(VarInt(connectedScript.size.toLong()).encode())
    bos.write(connectedScript)
    // The spent output's amount in satoshis as 8 bytes little-endian; it is passed in because the
    // transaction does not carry it.
    Utils.uint64ToByteStreamLE(BigInteger.valueOf(prevValue.value), bos)
    Utils.uint32ToByteStreamLE(transaction.inputs[inputIndex].sequenceNumber, bos)
    bos.write(hashOutputs(sigHash, transaction, inputIndex))
    Utils.uint32ToByteStreamLE(transaction.lockTime, bos)
    // Only the low byte of the sighash value is kept, widened to 4 bytes little-endian, e.g. 0x81
    // is written as 81 00 00 00.
    Utils.uint32ToByteStreamLE((TransactionSignature.calcSigHashValue(sigHash, anyoneCanPay) and 0xff).toLong(), bos)

    return bos.toByteArray()
}

@Throws(IOException::class)
fun hashOutputs(type: SigHash, transaction: Transaction, inputIndex: Int): ByteArray {
    val outHashHash: ByteArray
    // Every type other than SINGLE and NONE commits to all outputs, each as an 8-byte value, a
    // VarInt script length and the script.
    if (type != Transaction.SigHash.SINGLE && type != Transaction.SigHash.NONE) {
        val bos = UnsafeByteArrayOutputStream(256)

        val sz = transaction.outputs.size

        for (i in 0 until sz) {
            Utils.uint64ToByteStreamLE(
                    BigInteger.valueOf(transaction.outputs[i].value.value),
                    bos)

            bos.write(VarInt(transaction.outputs[i].scriptBytes.size.toLong()).encode())
            bos.write(transaction.outputs[i].scriptBytes)
        }

        outHashHash = Sha256Hash.hashTwice(bos.toByteArray())
    } else if (type == SigHash.SINGLE && inputIndex < transaction.outputs.size) {
        val bos = UnsafeByteArrayOutputStream(256)

        Utils.uint64ToByteStreamLE(
                BigInteger.valueOf(transaction.outputs[inputIndex].value.value),
                bos)
        bos.write(VarInt(transaction.outputs[inputIndex].scriptBytes.size.toLong()).encode())
        bos.write(transaction.outputs[inputIndex].scriptBytes)
        outHashHash = Sha256Hash.hashTwice(bos.toByteArray())
    } else {
        outHashHash = ByteArray(32)
    }
    return outHashHash
}

@Throws(IOException::class)
fun hashSequence(anyoneCanPay: Boolean, type: SigHash, transaction: Transaction): ByteArray {
    val sequenceHashHash: ByteArray
    // Sequence numbers are committed only when neither anyone-can-pay nor SINGLE or NONE applies;
    // otherwise 32 zero bytes are used.
    if (!anyoneCanPay && type != SigHash.SINGLE && type != SigHash.NONE) {
        val bos = UnsafeByteArrayOutputStream(256)

        for (i in transaction.inputs.indices) {
            Utils.uint32ToByteStreamLE(transaction.inputs[i].sequenceNumber, bos)
        }
        sequenceHashHash = Sha256Hash.hashTwice(bos.toByteArray())
    } else {
        sequenceHashHash = ByteArray(32)
    }
    return sequenceHashHash
}

@Throws(IOException::class)
fun hashPrevOuts(anyoneCanPay: Boolean, transaction: Transaction): ByteArray {
    val prevOutHashHash: ByteArray
    // With anyone-can-pay the other inputs are left out, so the outpoint commitment becomes 32
    // zero bytes.
    if (!anyoneCanPay) {
        val bos = UnsafeByteArrayOutputStream(256)

        for (i in transaction.inputs.indices) {
            bos.write(transaction.inputs[i].outpoint.hash.reversedBytes)
            Utils.uint32ToByteStreamLE(transaction.inputs[i].outpoint.index, bos)
        }
        prevOutHashHash = Sha256Hash.hashTwice(bos.toByteArray())
    } else {
        prevOutHashHash = ByteArray(32)
    }
    return prevOutHashHash
}
