package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [VaultTabViewModel.dismissTourBottomSheet].
 */
internal class DismissTourBottomSheetReference(
    instance: VaultTabViewModel,
) : FunctionReferenceImpl(
    0,
    instance,
    VaultTabViewModel::class.java,
    VaultTabViewModel::dismissTourBottomSheet.name,
    "dismissTourBottomSheet()V",
    0,
), Function0<Unit> {
    /**
     * The receiver is the VaultTabViewModel passed in, so this cast always succeeds. The "()V"
     * signature means no arguments and no result.
     */
    override fun invoke() = (receiver as VaultTabViewModel).dismissTourBottomSheet()
}
