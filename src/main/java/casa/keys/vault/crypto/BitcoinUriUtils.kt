package casa.keys.vault.crypto

import java.net.URLDecoder
import kotlin.text.chunked

object BitcoinUriUtils {
    /**
     * The parts of a BIP21 URI, "bitcoin:<address>?amount=<bitcoin>&label=<label>&message=<message>",
     * with the amount in satoshis. Null when the string is not a bitcoin URI with an address, or its
     * amount is not a number.
     */
    fun getDataFromUriString(uriString: String): BitcoinURIData? {
        val parts = uriString.trim().split(":", limit = 2)
        if (parts.size != 2 || !parts[0].equals("bitcoin", ignoreCase = true)) return null
        val address = parts[1].substringBefore("?").removePrefix("//")
        if (address.isEmpty()) return null
        val params = try {
            parts[1].substringAfter("?", "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        } catch (e: IllegalArgumentException) {
            return null
        }
        val amount = params["amount"]?.let { it.toBigDecimalOrNull()?.movePointRight(8)?.toBigInteger() ?: return null }
        return BitcoinURIData(address, params["label"], amount, params["message"])
    }

    fun chunkAddress(address: String) = if (address.length < 6) address else {
        val firstFive = address.substring(0, 5)
        val lastFive = address.substring(address.length - 5, address.length)
        val middle = address.substring(5, address.length - 5)
        val middleChunks: MutableList<String> = middle.chunked(6).compressLastChunks().toMutableList()
        middleChunks.add(0, firstFive)
        middleChunks.add(lastFive)
        var index = 0
        var retval = ""

        middleChunks.forEach { chunk ->
            index++
            retval += "$chunk${if (chunk != lastFive) " " else ""}"

            if (index % 3 == 0) {
                retval += "\n"
            }
        }

        retval.trim()
    }

    /**
     * Make sure the last chunk is at least 6 characters long, so that it looks cleaner when
     * chunking this address for the Bitcoin URI.
     */
    private fun List<String>.compressLastChunks() = if (this.last().length >= 6) {
        this
    }
    else {
        // combine the last value with the second to last value
        val mergedLastTwoValues = this[this.size - 2] + this.last()

        // get a list without the last two values
        val listWithoutLastTwoValues = this.subList(0, this.size - 2).toMutableList()

        // add the last two merged values
        listWithoutLastTwoValues.add(mergedLastTwoValues)

        // return list in order to be fluid
        listWithoutLastTwoValues.toList()
    }
}
