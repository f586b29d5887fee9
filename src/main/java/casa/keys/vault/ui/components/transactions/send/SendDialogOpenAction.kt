/*
 * A click handler, usable as a () -> Unit, that opens the dialog by setting the view model's
 * isDialogOpen flag to true.
 */
package casa.keys.vault.ui.components.transactions.send

import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

internal class SendDialogOpenAction(private val viewModel: WalletSendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.isDialogOpen.value = true
    }
}
