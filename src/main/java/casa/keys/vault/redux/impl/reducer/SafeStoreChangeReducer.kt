/*
 * Copies token values from a SafeStorePropChangeAction into the Casa state and returns no
 * follow-up action, accepting only that action with a CasaReduxState.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SafeStorePropChangeAction

class SafeStoreChangeReducer : Reducer() {
    override fun reduces(
        action: Action,
        reduxState: ReduxState?
    ): Boolean = action is SafeStorePropChangeAction && reduxState is CasaReduxState

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> =
        when {
            action !is SafeStorePropChangeAction || reduxState !is CasaReduxState ->
                throwIllegalStateException(action, reduxState)
            else -> {
                // Folds the entries in order, starting from the current state; for example,
                // entries auth_token to "x" and theme to "y" yield a state whose apiToken is "x"
                // and nothing else changed, and empty entries return the state unchanged.
                action.entries.fold(
                    reduxState
                ) { casaReduxState, (key, value) ->
                    when (key) {
                        "refresh_token" -> casaReduxState.copy(apiRefreshToken = value)
                        "auth_token" -> casaReduxState.copy(apiToken = value)
                        else -> casaReduxState
                    }
                } to null
            }
        }

}
