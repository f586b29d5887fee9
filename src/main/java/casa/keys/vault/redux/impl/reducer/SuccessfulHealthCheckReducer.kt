/*
 * Counts successful health checks: when a SuccessfulHealthCheckAction meets a CasaReduxState, the
 * reducer returns a copy of the state with the counter raised by one and no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SuccessfulHealthCheckAction

class SuccessfulHealthCheckReducer : Reducer() {

    override fun reduces(
        action: Action,
        reduxState: ReduxState?
    ): Boolean {
        return reduxState is CasaReduxState && action is SuccessfulHealthCheckAction
    }

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action,
    ): Pair<ReduxState, Action?> {
        // This repeats the reduces check, and throwIllegalStateException cannot return normally,
        // which is what lets the copy below read CasaReduxState fields.
        if (reduxState !is CasaReduxState || action !is SuccessfulHealthCheckAction) {
            throwIllegalStateException(action, reduxState)
        }

        val newState = reduxState.copy(
            numTimesSuccessfulHealthChecks = reduxState.numTimesSuccessfulHealthChecks + 1
        )

        return newState to null
    }
}
