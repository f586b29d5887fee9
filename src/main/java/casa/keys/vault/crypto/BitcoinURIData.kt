/*
 * Parsed bitcoin URI, with the amount in satoshis and absent fields null.
 */
package casa.keys.vault.crypto

import java.math.BigInteger

data class BitcoinURIData(
    val destinationAddress: String,
    val label: String?,
    val amount: BigInteger?,
    val message: String?
)
