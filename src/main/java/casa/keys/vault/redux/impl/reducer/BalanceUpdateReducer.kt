/*
 * Turns balance refresh requests into background fetches without changing state itself. For a
 * refresh-all request it hands the state's wallet groups to dispatchAllBalanceUpdates. For a
 * targeted request it starts one IO coroutine per group or account id, and each one dispatches a
 * BalanceChangeAction when its fetch returns. The API token from the state rides along in a
 * VaultAuthContextElement, so the fetches run inside that context.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BalanceChangeAction
import casa.keys.vault.redux.impl.action.BalanceUpdateAction
import casa.keys.vault.redux.impl.action.BalanceUpdateAllAction
import casa.keys.vault.toolbox.VaultAuthContextElement
import casa.keys.vault.util.dispatchAllBalanceUpdates
import casa.keys.vault.util.logger

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BalanceUpdateReducer(
    private val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {

    /**
     * Both the inherited condition and one of the two balance action types must hold.
     */
    override fun reduces(action: Action, reduxState: ReduxState?) =
        super.reduces(action, reduxState) &&
            (action is BalanceUpdateAction || action is BalanceUpdateAllAction)

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        // These guards stop calls that skipped reduces and smart-cast action and state for the
        // code below.
        if (action !is BalanceUpdateAction && action !is BalanceUpdateAllAction) {
            Reducer.throwIllegalStateException(action, reduxState)
        }
        if (reduxState !is CasaReduxState) {
            Reducer.throwIllegalStateException(action, reduxState)
        }

        // error throws IllegalStateException, so a state without a token stops before any fetch
        // starts.
        val token = reduxState.apiToken ?: error("apiToken was null")
        return withContext(VaultAuthContextElement(token)) {
            // With no Dispatcher instance, nothing is fetched and the state is still returned
            // unchanged.
            Dispatcher.instance?.let { dispatcher ->
                if (action is BalanceUpdateAllAction) {
                    dispatchAllBalanceUpdates(reduxState, vaultApiClient, reduxState.walletGroups, token)
                } else if (action is BalanceUpdateAction) {
                    // A failed fetch is only logged.
                    val fetchScope = CoroutineScope(coroutineContext + SupervisorJob() +
                        CoroutineExceptionHandler { _, e -> logger.error(e.message, e) })
                    // The scope gets its own SupervisorJob with no parent, so reduce returns
                    // without waiting for these fetches, and one failure does not cancel the
                    // others; the inherited context still carries the auth element.
                    action.walletGroupIds?.forEach { walletId ->
                        fetchScope.launch(Dispatchers.IO) {
                            val balance = vaultApiClient.getWalletGroupBalanceSummary(walletId)
                            // Group summaries report their total inside first, while account
                            // lookups give the balance directly as first; both are keyed by the
                            // same id.
                            dispatcher.dispatch(BalanceChangeAction(walletId, balance.first.total))
                        }
                    }
                    action.walletAccountIds?.forEach { walletId ->
                        fetchScope.launch(Dispatchers.IO) {
                            val balance = vaultApiClient.getWalletAccountBalance(walletId)
                            dispatcher.dispatch(BalanceChangeAction(walletId, balance.first))
                        }
                    }
                }
            }
            // State is unchanged and there is no follow-up action; new balances arrive later
            // through the dispatched change actions.
            reduxState to null
        }
    }
}
