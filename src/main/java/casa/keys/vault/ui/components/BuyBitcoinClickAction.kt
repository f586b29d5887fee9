package casa.keys.vault.ui.components

import android.content.Context
import casa.keys.vault.viewmodel.BuyBitcoinViewModel
import kotlin.jvm.internal.Lambda

/**
 * The Buy Bitcoin click action: hands the click to [handleBuyBitcoinClick]
 * only while buying is enabled in the UI state.
 */
internal class BuyBitcoinClickAction(
    private val buyBitcoinViewModel: BuyBitcoinViewModel,
    private val currentContext: Context,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The flag is checked again at click time because the state may change after the button
        // was composed. While disabled, the click does nothing.
        if (buyBitcoinViewModel.uiState.isBuyBitcoinEnabled) handleBuyBitcoinClick(
            currentContext,
            buyBitcoinViewModel
        )
    }
}
