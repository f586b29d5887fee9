/*
 * Starts transaction creation when a preceding action finishes, whatever that action's outcome,
 * and sends the result to CreateTxResultHandler.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.CreateTransactionAction

internal class SyncAndCreateTxHandler(
    private val viewModel: WalletSendViewModel,
    private val walletAccountId: String,
    private val sendAddress: String
) : (Action) -> Unit {

    override fun invoke(action: Action) {
        // Set here and cleared by CreateTxResultHandler when the result arrives.
        viewModel.isLoading.value = true
        // Amount, fee rate, memo, coin and the chosen from-addresses are read from the view model
        // at this moment. If no addresses are chosen, null is passed.
        viewModel.dispatchAndObserve(
            CreateTransactionAction(
                walletAccountId,
                viewModel.getSendAmountBigInt(),
                sendAddress,
                viewModel.fromAddresses.value?.map { it.address }?.toSet(),
                viewModel.manualFeeRate,
                viewModel.memo,
                viewModel.coin
            ),
            CreateTxResultHandler(viewModel)
        )
    }
}
