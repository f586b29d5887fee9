/*
 * Handles SaveRecoveryPhotoAction by uploading the photo at the action's file path, fetching the
 * user again, saving that user as JSON in the repository under "user_json", and returning a state
 * copy holding the new user. All three calls run inside withApiToken on the current state.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SaveRecoveryPhotoAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.withApiToken

class RecoveryPhotoReducer(
    val vaultApiClient: VaultApiClient,
    val repository: Repository
) : VaultAuthCallReducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is SaveRecoveryPhotoAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        // The smart casts below compile only because throwIllegalStateException cannot return
        // normally, so a mismatched action or state always ends here.
        if (action !is SaveRecoveryPhotoAction || reduxState !is CasaReduxState)
            throwIllegalStateException(action, reduxState)

        return withApiToken(reduxState) {
            val filePath = action.filePath
            vaultApiClient.postRecoveryPhoto(filePath)
            // Reload the user so the stored copy reflects the uploaded photo
            val user = vaultApiClient.getUser().first
            // Saving before the state is returned keeps the stored JSON and the returned user the
            // same; if getUser throws, nothing is saved.
            repository.save("user_json", JsonParser.serialize(user))
            // A null second element means no follow-up action.
            reduxState.copy(user = user) to null
        }
    }
}
