/*
 * Applies the outcome of a memo update to the view model's pending transaction, replacing only its
 * memo.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateTransactionMemoAction

internal class HandleUpdateMemoActionHandler(
    private val viewModel: WalletSendViewModel
) : (Action) -> Unit {

    override fun invoke(result: Action) {
        val success = result.state is Action.State.Finished.Success
        if (success) {
            // The memo becomes null when the result is not a memo-update action or has no updated
            // transaction. Nothing changes if no transaction is held.
            viewModel.tx.value = viewModel.tx.value?.copy(
                memo = (result as? UpdateTransactionMemoAction)?.updatedTx?.memo
            )
        } else {
            viewModel.showUnknownError()
        }

        viewModel.isLoading.value = false
    }
}
