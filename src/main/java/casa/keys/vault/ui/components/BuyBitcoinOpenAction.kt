package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.BuyBitcoinViewModel
import kotlin.jvm.internal.Lambda

/**
 * Dispatches the Buy Bitcoin open action to [BuyBitcoinViewModel].
 */
internal class BuyBitcoinOpenAction(private val buyBitcoinViewModel: BuyBitcoinViewModel) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Invoked with no arguments; forwards straight to the view model without checking whether
        // buying is enabled.
        buyBitcoinViewModel.dispatchBuyBitcoinOpenAction()
    }
}
