/*
 * A click handler, usable as a () -> Unit, that passes back navigation to the view model's
 * popBackStack.
 */
package casa.keys.vault.ui.components.transactions.send

import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

internal class SendPopBackStackAction(private val viewModel: WalletSendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.popBackStack()
    }
}
