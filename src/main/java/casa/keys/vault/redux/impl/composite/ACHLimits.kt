/*
 * Weekly and yearly amounts, either of which may be null.
 */
package casa.keys.vault.redux.impl.composite

import java.math.BigDecimal

data class ACHLimits(
    val weekly: BigDecimal?,
    val yearly: BigDecimal?
)
