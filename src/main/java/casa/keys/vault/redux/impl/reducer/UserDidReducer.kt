/*
 * Records user events as persisted flags and never changes the redux state. UserDidAction values
 * go to repository, and UserDidDeviceOnlyAction values go to deviceOnlyDataStore. A shown
 * expiration warning is stored under a key derived from the user and the current expiration state,
 * and a shown welcome sets one flag and removes another. Every path that does not throw returns
 * the incoming state with no next action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.DataStore
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.redux.impl.action.UserDidDeviceOnlyAction
import casa.keys.vault.redux.impl.action.UserShownExpirationInfoAction
import casa.keys.vault.redux.impl.action.UserShownWelcomeAction
import casa.keys.vault.redux.impl.composite.AccountExpirationComposite
import casa.keys.vault.util.appState

import java.math.BigDecimal

class UserDidReducer(val repository: Repository, val deviceOnlyDataStore: DataStore) : Reducer() {
    companion object: LoggerCompanion(UserDidReducer::class)

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        /**
         * Unlike the API reducers, this needs no token check and accepts four action types.
         */
        return reduxState is CasaReduxState && (action is UserDidAction || action is UserDidDeviceOnlyAction || action is UserShownExpirationInfoAction || action is UserShownWelcomeAction)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        when {
            reduxState is CasaReduxState && action is UserDidAction -> {
                logger.debug("persisting to repository: ${action.flag}->${action.value}")
                // The value's runtime type picks the matching save overload. Only Boolean, String
                // and BigDecimal are stored, so an Int value such as 3 falls to the else branch
                // and throws.
                when(val value = action.value) {
                    is Boolean -> repository.save(action.flag, value)
                    is String -> repository.save(action.flag, value)
                    is BigDecimal -> repository.save(action.flag, value)
                    else -> throw IllegalArgumentException("could not handle value type: $action")
                }
            }
            reduxState is CasaReduxState && action is UserDidDeviceOnlyAction -> {
                logger.debug("persisting to deviceOnlyDataStore: ${action.flag}->${action.value}")
                when(val value = action.value) {
                    is Boolean -> deviceOnlyDataStore.save(action.flag, value)
                    is String -> deviceOnlyDataStore.save(action.flag, value)
                    is BigDecimal -> deviceOnlyDataStore.save(action.flag, value)
                    else -> throw IllegalArgumentException("could not handle value type: $action")
                }
            }
            reduxState is CasaReduxState && action is UserShownExpirationInfoAction -> {
                // The key depends on the expiration state at this moment, so a later expiration
                // state yields a different key and its warning counts as not yet shown.
                val expirationState = AccountExpirationComposite.expirationState(reduxState)
                // Without a user there is no key to build, so the action fails.
                val user = reduxState.user ?: throw IllegalStateException("user was null")
                val key = AccountExpirationLogic.shownUserStateWarningKey(user, expirationState)
                logger.debug("setting $key")
                repository.save(key, true)
            }
            reduxState is CasaReduxState && action is UserShownWelcomeAction -> {
                // Marking the welcome as shown also clears has_been_upgraded from the repository.
                repository.save("shown_welcome", true)
                repository.remove("has_been_upgraded")
                appState to null
            }
            else -> throwIllegalStateException(action, reduxState)
        }

        // All handled branches fall through to here, so the state is handed back untouched.
        return reduxState to null
    }
}
