/*
 * Selects the send shortcut at a fixed index, looking it up in viewModel.sendShortcuts and passing
 * it to onSendShortcutSelected.
 */
package casa.keys.vault.ui.components.transactions.send

import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

internal class SendShortcutSelectAction(
    private val viewModel: WalletSendViewModel,
    private val index: Int
) :
    () -> Unit {
    /**
     * The lookup happens each time the action is invoked, not when it is built, so it reads the
     * list as it stands at click time.
     */
    override fun invoke() {
        // index must be within sendShortcuts.
        viewModel.onSendShortcutSelected(
            viewModel.sendShortcuts[index]
        )
    }
}
