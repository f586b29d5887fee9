/*
 * Merges fetched balances into the state's walletBalances map and returns a copied state with no
 * follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BalanceUpdatedAction

class BalanceUpdatedReducer : Reducer() {

    override fun reduces(action: Action, reduxState: ReduxState?) =
        action is BalanceUpdatedAction &&
            reduxState is CasaReduxState

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action !is BalanceUpdatedAction) {
            Reducer.throwIllegalStateException(action, reduxState)
        }
        if (reduxState !is CasaReduxState) {
            Reducer.throwIllegalStateException(action, reduxState)
        }

        return reduxState.copy(
            walletBalances = (reduxState.walletBalances?.toMutableMap() ?: mutableMapOf()).apply {
                action.updatedBalances.forEach { (id, balance) ->
                    put(id, balance)
                }
            }
        ) to null
    }
}
