/*
 * Fetches a handoff token for a GenerateHandoffTokenAction. It runs the API call through
 * withApiToken with the current state and hands the result back by writing it onto the action
 * rather than into the state.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.GenerateHandoffTokenAction
import casa.keys.vault.toolbox.withApiToken

class BaseHandoffTokenReducer(private val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        // A state that is not a CasaReduxState fails the base token-date check.
        return action is GenerateHandoffTokenAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?> {
        if (reduxState !is CasaReduxState || action !is GenerateHandoffTokenAction) {
            throwIllegalStateException(action, reduxState)
        }

        withApiToken(reduxState) {
            val handoffToken = vaultApiClient.getHandoffToken()
            // The token goes onto the mutable action, so code holding this action can read it
            // after dispatch; the state is returned unchanged.
            action.handoffToken = handoffToken.first.token
        }
        return Pair(reduxState, null)
    }
}
