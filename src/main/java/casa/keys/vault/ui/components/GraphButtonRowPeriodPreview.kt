package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.BuyBitcoinViewModel.Period
import kotlin.jvm.internal.Lambda

/**
 * No-op period callback for the graph button row preview.
 */
internal object GraphButtonRowPeriodPreview : Lambda<Unit>(1), Function1<Period, Unit> {
    /**
     * Ignores the selected period, so the preview row never touches a view model.
     */
    override fun invoke(it: Period) {}
}
