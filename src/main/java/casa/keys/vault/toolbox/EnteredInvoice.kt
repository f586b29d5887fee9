/*
 * Holds an invoice's address and coin, with amount and memo optional and null by default.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.data.Coin

import java.math.BigInteger

@ExperimentalUnsignedTypes
data class EnteredInvoice(val address: String, val coin: Coin, val amount: BigInteger? = null, val memo: String? = null)
