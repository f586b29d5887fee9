/*
 * Forwards each period chosen in the graph button row straight to the view model's
 * selectGraphPeriod, without filtering or checking it first.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.BuyBitcoinViewModel
import casa.keys.vault.viewmodel.BuyBitcoinViewModel.Period
import kotlin.jvm.internal.Lambda

internal class GraphPeriodSelector(private val buyBitcoinViewModel: BuyBitcoinViewModel) : Lambda<Unit>(1), Function1<Period, Unit> {
    override fun invoke(it: Period) {
        buyBitcoinViewModel.selectGraphPeriod(it)
    }
}
