/*
 * Builds the first app state: this reducer runs only while no state exists, takes a quick light
 * load from the ReduxStore and, for a LightAppLoadAction, sets the connectivity flag and starts
 * dispatchFullLoad. That helper loads the full state on an IO coroutine and dispatches it as a
 * ReduxStateUpdatedAction, which AppStatusReducer merges into the light state.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.ReduxStore
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.LightAppLoadAction
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ReduxStateUpdatedAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppLoadReducer(private val reduxStore: ReduxStore) : Reducer() {
    // Only handles the initial load, before any state exists
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return reduxState == null
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?> {
        return try {
            var state = reduxStore.lightLoad()
            // Only a LightAppLoadAction with a CasaReduxState sets the connectivity flag and
            // starts the background full load; any other action gets the light state as loaded.
            if (action is LightAppLoadAction && state is CasaReduxState) {
                state = state.copy(
                    internetConnected = action.internetConnected
                )
                dispatchFullLoad(reduxStore, state)
            }
            // Unlike the other reducers here, this one returns the incoming action as the second
            // element.
            Pair(state, action)
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            // A failed light load still yields a state: a default CasaReduxState, with no full
            // load started.
            Pair(CasaReduxState(), action)
        }
    }

    companion object : LoggerCompanion(AppLoadReducer::class)
}

// Loads the full state in the background and dispatches it once ready
internal fun dispatchFullLoad(reduxStore: ReduxStore, reduxState: ReduxState?) {
    if (reduxState == null) {
        throw IllegalStateException("can't load with $reduxState")
    }
    // The new scope with its own SupervisorJob is not tied to the caller, so the load keeps
    // running after reduce returns. If load throws an Exception, the light state is dispatched
    // instead; if Dispatcher.instance is null, nothing is dispatched.
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch(Dispatchers.IO) {
        val fullReduxState = try {
            reduxStore.load(reduxState)
        } catch (e: Exception) {
            reduxState
        }
        Dispatcher.instance?.dispatch(ReduxStateUpdatedAction(fullReduxState))
    }
}
