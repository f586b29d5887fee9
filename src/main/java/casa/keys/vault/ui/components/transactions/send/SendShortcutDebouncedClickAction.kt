/*
 * Click handler for a send-shortcut tile. It gives debounceClicks the shared last-click timestamp
 * state, a window of 500 and a selection action, so debounceClicks decides whether this tap goes
 * on to select the shortcut.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.runtime.MutableState
import casa.keys.vault.ui.components.util.debounceClicks
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

internal class SendShortcutDebouncedClickAction(
    private val lastClickTimeStamp: MutableState<Long>,
    private val viewModel: WalletSendViewModel,
    private val index: Int
) :
    () -> Unit {
    override fun invoke() {
        // A new SendShortcutSelectAction is built on each click and captures the index.
        debounceClicks(
            lastClickTimeStamp,
            500,
            SendShortcutSelectAction(viewModel, index)
        )
    }
}
