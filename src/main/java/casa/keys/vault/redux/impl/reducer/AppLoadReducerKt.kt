@file:JvmName("AppLoadReducerKt")

package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.ReduxStore
import casa.keys.vault.redux.impl.action.ReduxStateUpdatedAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Loads the full state in the background and dispatches it once ready
internal fun dispatchFullLoad(reduxStore: ReduxStore, reduxState: ReduxState?) {
    // A null state is rejected before any background work starts.
    if (reduxState == null) {
        throw IllegalStateException("can't load with $reduxState")
    }
    // A new scope per call, not tied to the caller, so this returns before the load finishes.
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch(Dispatchers.IO) {
        val fullReduxState = try {
            reduxStore.load(reduxState)
        } catch (e: Exception) {
            reduxState
        }
        // Nothing is dispatched if no Dispatcher instance exists.
        Dispatcher.instance?.dispatch(ReduxStateUpdatedAction(fullReduxState))
    }
}
