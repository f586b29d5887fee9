/*
 * Sends a transaction through the vault API and then asks for a refresh of the wallet account it
 * belongs to. The reducer accepts only BroadcastTxAction on top of the VaultAuthCallReducer checks
 * and runs the call inside withApiToken. It returns the state unchanged, so any visible change
 * comes from the follow-up UpdateWalletAccountAction.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.toolbox.withApiToken

class TransactionBroadcastReducer(val vaultApiClient: VaultApiClient)
    : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return super.reduces(action, reduxState) && action is BroadcastTxAction
    }

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> {
        if (reduxState !is CasaReduxState || action !is BroadcastTxAction) {
            throwIllegalStateException(action, reduxState)
        }

        return withApiToken(reduxState) {
            vaultApiClient.postSendTx(action.txId)
            // Refresh the wallet account that the broadcast transaction belongs to, if it is known.
            val txWalletAccount = reduxState.composite()
                ?.transactionComposite
                ?.transactionById(action.txId)
                ?.walletAccountId

            // If the transaction is not in the composite, or it has no wallet account id, the
            // follow-up action is null and nothing further is dispatched.
            reduxState to txWalletAccount?.run { UpdateWalletAccountAction(txWalletAccount) }
        }
    }
}
