/*
 * Reloads the API credentials by reading the refresh and auth tokens from SafeStore and copying
 * them into the state. Unlike the call reducers, it extends the plain Reducer. It makes no network
 * call and does not go through withApiToken.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SafeStore
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ReloadApiTokensAction

class ReloadApiTokensReducer(private val safeStore: SafeStore) :
    Reducer() {

    companion object: LoggerCompanion(ReloadApiTokensReducer::class)

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        /**
         * Accepts on the action type alone, even for a null or non-Casa state, so such a state
         * reaches the throw in reduce.
         */
        return action is ReloadApiTokensAction
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action !is ReloadApiTokensAction || reduxState !is CasaReduxState)
            throwIllegalStateException(action, reduxState)

        logger.info("loading api tokens from safestore")
        // Both fields take whatever SafeStore.get returns for each key, replacing the previous
        // values.
        return reduxState.copy(
            apiRefreshToken = safeStore.get("refresh_token"),
            apiToken = safeStore.get("auth_token")
        ) to null
    }
}
