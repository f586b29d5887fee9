/*
 * Wraps a VaultTabViewModel so that its dismissTourBottomSheet call can be passed around as a
 * plain no-argument function.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.VaultTabViewModel

/**
 * Bound reference to [VaultTabViewModel.dismissTourBottomSheet].
 */
internal class DismissTourBottomSheetReference(
    private val instance: VaultTabViewModel,
) : () -> Unit {
    override fun invoke() = instance.dismissTourBottomSheet()
}
