/*
 * Handles the outcome of confirming a transaction by passing it on to the send view model. A
 * missing signing key is reported to onSuccessfullySignedTx as false, success is reported as true,
 * and any other failure shows a generic error.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.reducer.EthereumSignatureReducer

internal class ConfirmTransactionActionHandler(
    private val viewModel: WalletSendViewModel,
    private val walletAccount: WalletAccount,
    private val onBroadcastMobileKeyTx: () -> Unit
) : (Action) -> Unit {

    override fun invoke(result: Action) {
        // An action that has neither failed nor succeeded matches no branch and is ignored.
        when {
            result.isFailure -> {
                if ((result.state as? Action.State.Finished.Failure)?.e is EthereumSignatureReducer.Companion.KeyNotFoundException) {
                    viewModel.onSuccessfullySignedTx(false, walletAccount, onBroadcastMobileKeyTx)
                } else {
                    viewModel.showUnknownError()
                }
            }

            result.isSuccess -> {
                viewModel.onSuccessfullySignedTx(true, walletAccount, onBroadcastMobileKeyTx)
            }
        }
    }
}
