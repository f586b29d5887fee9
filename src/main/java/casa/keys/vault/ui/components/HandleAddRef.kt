package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to handleAdd on the given view model, usable as a no-argument lambda.
 */
internal class HandleAddRef(target: VaultTabViewModel) : FunctionReferenceImpl(
    0, target, VaultTabViewModel::class.java, "handleAdd", "handleAdd()V", 0
), () -> Unit {
    override fun invoke() {
        (this.receiver as VaultTabViewModel).handleAdd()
    }
}
