/*
 * Sends a memo for one transaction to the vault API and hands the returned transaction stub back
 * on the action's updatedTx field, leaving the redux state as it was. reduces accepts only
 * UpdateTransactionMemoAction and then defers to VaultAuthCallReducer's own check, and reduce
 * makes the API call inside withApiToken for the current state.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UpdateTransactionMemoAction
import casa.keys.vault.toolbox.withApiToken

class UpdateTransactionMemoReducer(val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is UpdateTransactionMemoAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        // The smart casts used below depend on throwIllegalStateException never returning.
        if(action !is UpdateTransactionMemoAction || reduxState !is CasaReduxState) { throwIllegalStateException(action, reduxState) }
        return withApiToken(reduxState) {
            val txId = action.txId
            val memo = action.memo
            val (txResponse) = vaultApiClient.putTransactionMemo(txId, memo)
            // The result goes back to the caller through the action rather than the state.
            action.updatedTx = txResponse.stub
            // The incoming state is returned as is, with no next action.
            reduxState to null
        }
    }
}
