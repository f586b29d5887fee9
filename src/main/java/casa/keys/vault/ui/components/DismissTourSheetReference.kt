/*
 * Wraps a PayViewModel as a no-argument function that calls dismissTourBottomSheet.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.PayViewModel

class DismissTourSheetReference(
    private val viewModel: PayViewModel
) : () -> Unit {

    override fun invoke() = viewModel.dismissTourBottomSheet()
}
