/*
 * Handles the two steps of a SendWyre purchase: drafting a transfer and confirming it, each run
 * through `withApiToken` with the current state. A draft puts the created transfer on the action
 * itself and refreshes the purchase history. A confirm with a frequency also creates a recurring
 * buy, then fetches purchase history and repeat buy orders side by side. Each branch returns a
 * copy of the state paired with a null follow-up action, and an action that fits no branch ends in
 * an exception.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SendWyreConfirmTransferAction
import casa.keys.vault.redux.impl.action.SendWyreDraftTransferAction
import casa.keys.vault.redux.impl.composite.ACHField
import casa.keys.vault.redux.impl.composite.walletGroupOneToManyIds
import casa.keys.vault.toolbox.withApiToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class SendWyreTransferReducer(
    private val sendWyreApiClient: SendWyreApiClient,
    private val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {
    /**
     * Accepts the action only when the parent check passes, the state is a CasaReduxState, and the
     * action is a draft or a confirm.
     */
    override fun reduces(
        action: Action,
        reduxState: ReduxState?
    ): Boolean = super.reduces(action, reduxState) && reduxState is CasaReduxState && (
        action is SendWyreDraftTransferAction ||
            action is SendWyreConfirmTransferAction
        )

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> {
        if (reduxState is CasaReduxState && action is SendWyreDraftTransferAction) {
            // A draft transfer is only created once the account has a government ID on file
            reduxState.sendWyreAccount?.profileFields?.find {
                // The government ID field must exist and hold a non-null value. Without it the
                // draft branch is skipped, and since a draft matches neither confirm check, the
                // call ends at the exception below.
                it.fieldId == ACHField.IndividualGovernmentId.apiString && it.value != null
            } ?.let {
                return withApiToken(reduxState) {
                    // An explicit wallet account ID is used first; otherwise the account comes
                    // from the wallet group's mapping.
                    val destinationAddress = action.walletAccountId ?: reduxState.walletGroupOneToManyIds(action.walletGroupId).walletAccountId
                    val transfer = sendWyreApiClient.createTransfer(action.enteredUsdAmount, destinationAddress, action.fiatCurrency.name).first
                    // The created transfer is stored on the action, not in the returned state.
                    action.transfer = transfer
                    val buyBitcoinTxs = vaultApiClient.getPurchaseTxHistory().first
                    reduxState.copy(
                        buyBitcoinTxHistory = buyBitcoinTxs
                    ) to null
                }
            }
        }
        // This is checked before the plain confirm branch, so a confirm with a frequency always
        // takes this path.
        if (reduxState is CasaReduxState && action is SendWyreConfirmTransferAction && action.frequency != null && reduxState.sendWyreAccount != null) {
            return withApiToken(reduxState) {
                supervisorScope {
                    val transfer = sendWyreApiClient.confirmTransfer(action.buyOrderId).first
                    val recurringBuy = sendWyreApiClient.createRecurringBuy(action.buyOrderId, action.frequency)
                    // The two history requests start only after the confirm and recurring-buy
                    // calls return, then run at the same time on the IO dispatcher; each await
                    // rethrows its request's failure.
                    val buyBitcoinTxsD = async(Dispatchers.IO) {
                        vaultApiClient.getPurchaseTxHistory().first
                    }
                    val repeatBuyOrdersD = async(Dispatchers.IO) {
                        vaultApiClient.getRepeatBuyOrders().first
                    }
                    val buyBitcoinTxs = buyBitcoinTxsD.await()
                    val repeatBuyOrders = repeatBuyOrdersD.await()
                    reduxState.copy(
                        buyBitcoinTxHistory = buyBitcoinTxs,
                        repeatBuyOrders = repeatBuyOrders
                    ) to null
                }
            }
        }
        // A confirm without a frequency only refreshes the purchase history.
        if (reduxState is CasaReduxState && action is SendWyreConfirmTransferAction && reduxState.sendWyreAccount != null) {
            return withApiToken(reduxState) {
                val transfer = sendWyreApiClient.confirmTransfer(action.buyOrderId).first
                val buyBitcoinTxs = vaultApiClient.getPurchaseTxHistory().first
                reduxState.copy(
                    buyBitcoinTxHistory = buyBitcoinTxs
                ) to null
            }
        }
        // Reached for a draft without a government ID on file, or for a confirm when there is no
        // SendWyre account.
        Reducer.throwIllegalStateException(action, reduxState)
    }
}
