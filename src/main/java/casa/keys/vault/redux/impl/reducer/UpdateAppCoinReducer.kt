/*
 * Switches the app between Bitcoin and test Bitcoin by copying the state with a new coin code and
 * network flag, with no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UpdateAppCoinAction

class UpdateAppCoinReducer: Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is UpdateAppCoinAction && reduxState is CasaReduxState
    }

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> {
        if (action !is UpdateAppCoinAction || reduxState !is CasaReduxState) {
            throwIllegalStateException(action, reduxState)
        }

        // Both fields come from one flag, so they stay in step: testNetSelected true gives
        // TestBitcoin.shortCode, and false gives Bitcoin.shortCode.
        val newState = reduxState.copy(
            appCoinStr = if (action.testNetSelected) TestBitcoin.shortCode else Bitcoin.shortCode,
            testNetSelected = action.testNetSelected
        )

        return newState to null
    }
}
