/*
 * Wraps one fee rate as an arbitrary-precision whole number.
 */
package casa.keys.vault.model

import java.math.BigInteger

data class FeeRate(val feeRate: BigInteger)
