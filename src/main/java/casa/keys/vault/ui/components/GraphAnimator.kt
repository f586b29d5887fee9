/*
 * Feeds the view model's prices list to the graph view's animate method on each call, as the Buy
 * tab's AndroidView update step.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.view.GraphView
import casa.keys.vault.viewmodel.BuyBitcoinViewModel
import kotlin.jvm.internal.Lambda

internal class GraphAnimator(private val buyBitcoinViewModel: BuyBitcoinViewModel) : Lambda<Unit>(1), Function1<GraphView, Unit> {
    override fun invoke(it: GraphView) {
        it.animate(buyBitcoinViewModel.pricesList)
    }
}
