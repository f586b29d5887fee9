/*
 * Writes wallet balances into the state: a single-wallet change sets one entry, and a multi change
 * merges a whole map. Each case builds a new map and puts it on a copied state.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.BalanceChangeAction
import casa.keys.vault.redux.impl.action.MultiBalanceChangeAction

class BalanceChangeReducer : Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return (action is BalanceChangeAction || action is MultiBalanceChangeAction) && reduxState is CasaReduxState
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?> {
        return if (action is BalanceChangeAction && reduxState is CasaReduxState) {
            // A null map counts as empty, and the mutable copy leaves the old state's map
            // untouched; an existing id is overwritten.
            val balances = (reduxState.walletBalances ?: mapOf()).toMutableMap()
            balances[action.id] = action.walletBalance
            Pair(reduxState.copy(walletBalances = balances), null)
        } else if (action is MultiBalanceChangeAction && reduxState is CasaReduxState) {
            val balances = (reduxState.walletBalances ?: mapOf()).toMutableMap()
            // Incoming entries win on duplicate ids: {a=1, b=2} plus {b=5, c=3} gives {a=1, b=5,
            // c=3}.
            balances.putAll(action.balances)
            Pair(reduxState.copy(walletBalances = balances), null)
        } else {
            throwIllegalStateException(action, reduxState)
        }
    }
}
