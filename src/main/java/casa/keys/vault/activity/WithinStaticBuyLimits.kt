/*
 * Checks a fiat amount against a fixed cap of 25000 for both debit and bank sources, comparing as
 * a Double; for example, 25000.01 gives false.
 */
package casa.keys.vault.activity

import casa.keys.vault.redux.impl.composite.FundingSource
import java.math.BigDecimal
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class WithinStaticBuyLimits(val activity: BuyBitcoinAmountActivity) :
    Lambda<Boolean>(1), Function1<BigDecimal, Boolean> {
    override fun invoke(fiatAmt: BigDecimal) =
        when (activity.selectedSource) {
            FundingSource.DEBIT -> fiatAmt.toDouble() <= 25000.0
            FundingSource.BANK -> fiatAmt.toDouble() <= 25000.0
        }
}
