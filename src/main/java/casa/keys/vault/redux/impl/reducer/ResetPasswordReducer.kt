/*
 * Sends a password-reset request for the email in a ResetPasswordAction and returns the Casa state
 * unchanged, with no follow-up action; reduces accepts only that action paired with a
 * CasaReduxState, and reduce checks the same pair again before calling the API client.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ResetPasswordAction

import kotlinx.coroutines.supervisorScope

class ResetPasswordReducer(
    private val vaultApiClient: VaultApiClient
) : Reducer() {

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean =
        action is ResetPasswordAction && reduxState is CasaReduxState

    override suspend fun reduce(
        reduxState: ReduxState,
        action: Action
    ): Pair<ReduxState, Action?> =
        when {
            // Mirrors the check in reduces, so a pair that was not accepted never reaches the API
            // client.
            action !is ResetPasswordAction || reduxState !is CasaReduxState ->
                throwIllegalStateException(action, reduxState)
            else -> {
                supervisorScope {
                    // only the reset request is sent; the state stays unchanged
                    vaultApiClient.postResetPassword(action.enteredEmail)
                    reduxState to null
                }
            }
        }

}
