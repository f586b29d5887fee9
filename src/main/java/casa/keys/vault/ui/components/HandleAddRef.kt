/*
 * A no-argument function object that passes each call on to the view model's handleAdd.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.viewmodel.VaultTabViewModel

internal class HandleAddRef(private val target: VaultTabViewModel) : () -> Unit {
    override fun invoke() {
        target.handleAdd()
    }
}
