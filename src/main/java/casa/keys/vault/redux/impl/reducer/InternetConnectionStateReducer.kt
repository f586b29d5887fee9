/*
 * Reducer that sets CasaReduxState.internetConnected from an InternetConnectionStateAction's
 * isConnected, keeps all other fields, and returns null as the second action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.InternetConnectionStateAction

class InternetConnectionStateReducer : Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?) =
        reduxState is CasaReduxState && action is InternetConnectionStateAction

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        // Repeats the reduces check; throwIllegalStateException must not return, since the copy
        // below relies on the smart cast.
        if (reduxState !is CasaReduxState || action !is InternetConnectionStateAction) {
            Reducer.Companion.throwIllegalStateException(action, reduxState)
        }
        return Pair(reduxState.copy(internetConnected = action.isConnected), null)
    }
}
