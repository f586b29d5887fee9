/*
 * Saves changed user preferences through the vault API and puts the server's returned preferences
 * on a copy of the user in a new CasaReduxState. reduces accepts only UpdateUserPreferencesAction
 * before deferring to VaultAuthCallReducer, and the API call runs inside withApiToken.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UpdateUserPreferencesAction
import casa.keys.vault.toolbox.withApiToken

class UpdateUserPreferencesReducer(val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is UpdateUserPreferencesAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if(action !is UpdateUserPreferencesAction || reduxState !is CasaReduxState) {
            throwIllegalStateException(action, reduxState)
        }
        return withApiToken(reduxState) {
            var user = reduxState.user

            // Only call the API when the preferences actually changed
            if(user?.userPreferences != action.userPreferences) {
                // With no user in the state, the call still goes out with an empty id, because a
                // null user's preferences compare unequal to any non-null preferences.
                val (userPrefResponse) = vaultApiClient.putUserPreferences(action.userPreferences, user?.id ?: "")
                // The safe call keeps user null when there was none, so the new state then holds
                // no user, as before.
                user = user?.copy(userPreferences = userPrefResponse)
            }
            // A copied state is returned even when no call was made.
            reduxState.copy(user = user) to null
        }
    }
}
