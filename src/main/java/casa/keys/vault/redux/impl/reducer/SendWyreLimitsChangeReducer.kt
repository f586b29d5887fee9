/*
 * Records new SendWyre limits in the state together with the moment they were stored, and returns
 * no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SendWyreLimitsChangeAction
import org.joda.time.DateTime

class SendWyreLimitsChangeReducer : Reducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is SendWyreLimitsChangeAction && reduxState is CasaReduxState
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        // reduces already checks both types; this repeats the check so that a direct call with
        // other types throws instead of casting.
        if (action !is SendWyreLimitsChangeAction || reduxState !is CasaReduxState) {
            throwIllegalStateException(action, reduxState)
        }

        // The timestamp comes from the clock at reduction time, not from the action.
        return reduxState.copy(
            sendWyreLimits = action.sendWyreLimits,
            sendWyreLimitsCreatedAt = DateTime.now()
        ) to null
    }
}
