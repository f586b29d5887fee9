package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.ReduxStore
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.LightAppLoadAction

class AppLoadReducer(private val reduxStore: ReduxStore) : Reducer() {
    // Only handles the initial load, before any state exists
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return reduxState == null
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?> {
        return try {
            var state = reduxStore.lightLoad()
            // The full load starts only for a LightAppLoadAction on a CasaReduxState; other cases
            // return just the light state.
            if (action is LightAppLoadAction && state is CasaReduxState) {
                state = state.copy(
                    internetConnected = action.internetConnected
                )
                // The full load runs in the background, so this returns the light state before the
                // full load completes.
                dispatchFullLoad(reduxStore, state)
            }
            Pair(state, action)
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            // Any load failure falls back to a default CasaReduxState, so the store still receives
            // a state.
            Pair(CasaReduxState(), action)
        }
    }

    companion object : LoggerCompanion(AppLoadReducer::class)
}
