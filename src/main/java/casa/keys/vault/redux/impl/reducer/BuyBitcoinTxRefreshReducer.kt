/*
 * Refreshes the purchase transaction history and the repeat-buy orders in the Casa redux state
 * when a BuyBitcoinTxHistoryRefreshAction arrives. The reduces check requires the parent's check
 * to pass and the action and state types to match. The reduce step then runs both API calls inside
 * withApiToken, waits for both, and copies the two results into the state. It dispatches no
 * follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BuyBitcoinTxHistoryRefreshAction
import casa.keys.vault.toolbox.withApiToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class BuyBitcoinTxRefreshReducer(val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return super.reduces(action, reduxState)
                && action is BuyBitcoinTxHistoryRefreshAction
                && reduxState is CasaReduxState
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        if (reduxState !is CasaReduxState || action !is BuyBitcoinTxHistoryRefreshAction) {
            // The reduces check normally rules this case out, so a mismatch here means reduce was
            // called without that check.
            throw IllegalStateException("could not handle $action with $reduxState")
        } else {
            val newState = withApiToken(reduxState) {
                supervisorScope {
                    // Both lists are fetched concurrently on the IO dispatcher
                    val buyBitcoinTxsD = async(Dispatchers.IO) {
                        // Only the first component of the pair the client returns is kept.
                        vaultApiClient.getPurchaseTxHistory().first
                    }

                    val repeatBuyOrdersD = async(Dispatchers.IO) {
                        vaultApiClient.getRepeatBuyOrders().first
                    }


                    // Under supervisorScope a failed call does not cancel the other one. Its
                    // exception is rethrown by await, though, so reduce throws and produces no new
                    // state.
                    val buyBitcoinTxs = buyBitcoinTxsD.await()
                    val repeatBuyOrders = repeatBuyOrdersD.await()

                    reduxState.copy(buyBitcoinTxHistory = buyBitcoinTxs, repeatBuyOrders = repeatBuyOrders)
                }
            }
            newState to null
        }
}
