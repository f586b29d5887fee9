/*
 * Part of the stand-in server (see StandInServer.kt): BIP174 partially signed bitcoin transactions (PSBT), the
 * form in which the app shows a transaction to a hardware wallet as animated QR codes and scans it back signed.
 * bitcoinj 0.16 has no PSBT class and no library served here has one, so this reads and writes the format's
 * key-value maps: the global map (the unsigned transaction), then one map per input and one per output.
 */
package standin

import java.io.ByteArrayOutputStream
import org.bitcoinj.core.NetworkParameters
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.VarInt

internal class Psbt(val global: List<Entry>, val inputs: List<MutableList<Entry>>, val outputs: List<MutableList<Entry>>) {
    /** One record of a map: its key (the record's type byte first, then the key data) and its value. */
    class Entry(val key: ByteArray, val value: ByteArray) {
        val type get() = key[0].toInt()
        val keyData get() = key.copyOfRange(1, key.size)
    }

    val unsignedTx: ByteArray get() = global.single { it.type == GLOBAL_UNSIGNED_TX && it.key.size == 1 }.value

    fun serialize(): ByteArray = ByteArrayOutputStream().apply {
        write(MAGIC)
        (listOf(global) + inputs + outputs).forEach { map ->
            map.forEach { e -> listOf(VarInt(e.key.size.toLong()).encode(), e.key, VarInt(e.value.size.toLong()).encode(), e.value).forEach { write(it) } }
            write(0)  // a zero-length key ends the map
        }
    }.toByteArray()

    companion object {
        val MAGIC = byteArrayOf(0x70, 0x73, 0x62, 0x74, 0xff.toByte())  // "psbt" 0xff
        const val GLOBAL_UNSIGNED_TX = 0x00
        const val IN_WITNESS_UTXO = 0x01
        const val IN_PARTIAL_SIG = 0x02
        const val IN_REDEEM_SCRIPT = 0x04   // an output's redeem script, witness script and key origins are 0x00, 0x01, 0x02
        const val IN_WITNESS_SCRIPT = 0x05
        const val IN_BIP32_DERIVATION = 0x06

        /** Reads a PSBT; throws on anything that is not one whole PSBT of a transaction without scripts or witnesses. */
        fun parse(bytes: ByteArray, params: NetworkParameters): Psbt {
            require(bytes.size > MAGIC.size && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)) { "Not a PSBT." }
            var pos = MAGIC.size
            fun size() = VarInt(bytes, pos).also { pos += it.originalSizeInBytes }.value.toInt()
            fun take(n: Int) = bytes.copyOfRange(pos, pos + n).also { pos += n }
            fun map() = generateSequence { size().takeIf { it > 0 }?.let { k -> take(k).let { key -> Entry(key, take(size())) } } }.toMutableList()
            val global = map()
            val tx = Transaction(params, Psbt(global, listOf(), listOf()).unsignedTx)
            require(tx.inputs.all { it.scriptBytes.isEmpty() && !it.hasWitness() }) { "The unsigned transaction has scripts." }
            return Psbt(global, tx.inputs.map { map() }, tx.outputs.map { map() }).also { require(pos == bytes.size) { "Bytes after the PSBT." } }
        }
    }
}
