/*
 * Sends the user's marketing-email consent to the vault API and returns the state unchanged,
 * ignoring whatever the call returns. reduces checks both the action type and that the state is a
 * CasaReduxState before deferring to VaultAuthCallReducer.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.PutUserCommunicationPreferencesAction
import casa.keys.vault.toolbox.withApiToken

class UserCommunicationPreferencesReducer(
        val vaultApiClient: VaultApiClient
): VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is PutUserCommunicationPreferencesAction &&
                reduxState is CasaReduxState &&
                super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        return withApiToken(reduxState) {
            // This type check runs inside the withApiToken block, so it comes after withApiToken
            // has been entered.
            if(action !is PutUserCommunicationPreferencesAction || reduxState !is CasaReduxState) { throwIllegalStateException(action, reduxState) }

            val acceptedMarketingEmails = action.acceptedMarketingEmails

            // A state with no user sends an empty id rather than skipping the call.
            val id = reduxState.user?.id ?: ""

            vaultApiClient.putCommunicationPreferences(acceptedMarketingEmails, id)

            reduxState to null
        }
   }
}
