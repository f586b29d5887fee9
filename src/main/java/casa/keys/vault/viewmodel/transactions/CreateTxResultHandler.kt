/*
 * Handles the result of creating a transaction. On success it stores the built transaction on the
 * view model and opens the review screen. On any other result it shows the create-transaction
 * error.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.WalletSendRoute

internal class CreateTxResultHandler(
    private val viewModel: WalletSendViewModel
) : (Action) -> Unit {

    override fun invoke(result: Action) {
        // Loading is cleared first, so both outcomes end the loading state.
        viewModel.isLoading.value = false
        if (result is CreateTransactionAction && result.isSuccess) {
            viewModel.tx.value = result.tx
            viewModel.navController?.safeNavigate(WalletSendRoute.WalletSendReview)
        } else {
            viewModel.showError(R.string.create_tx_error_title, R.string.create_tx_error_message)
        }
    }
}
