/*
 * Stores the user's checkbox choice about the buy-bitcoin debit card prompt by copying
 * CasaReduxState with dontShowBuyBitcoinDebitCardPrompt set to action.checked, and emits no next
 * action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ShowDebitCardInfoAction

class ShowDebitCardInfoReducer : Reducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        // A null state is refused here; a non-null state that is not a CasaReduxState still
        // reaches reduce and throws.
        return action is ShowDebitCardInfoAction && reduxState != null
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (reduxState is CasaReduxState && action is ShowDebitCardInfoAction) {
            return reduxState.copy(dontShowBuyBitcoinDebitCardPrompt = action.checked) to null
        } else {
            throw IllegalStateException("could not handle $action with $reduxState")
        }
    }
}
