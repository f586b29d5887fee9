/*
 * Handles UpdateHWWTwoFAAction on a CasaReduxState by sending the requested two-factor setting to
 * the vault API under an API token, then storing the returned user in a copied state. reduces
 * gates dispatch, and reduce repeats the type check.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UpdateHWWTwoFAAction
import casa.keys.vault.toolbox.withApiToken

class HWWTwoFAReducer(
    val vaultApiClient: VaultApiClient
) : VaultAuthCallReducer() {
    /**
     * The parent's check must also pass.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean =
        reduxState is CasaReduxState && action is UpdateHWWTwoFAAction && super.reduces(action, reduxState)

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        withApiToken(reduxState) {
            if (reduxState !is CasaReduxState || action !is UpdateHWWTwoFAAction) {
                Reducer.throwIllegalStateException(action, reduxState)
            }

            val hwwTwoFAEnable: Boolean = action.enable

            // A missing user sends an empty id instead of skipping the call.
            val updatedUser = vaultApiClient.putToggle2fa(
                userId = reduxState.user?.id.orEmpty(),
                twoFAEnabled = hwwTwoFAEnable
            ).first

            val updatedReduxState = reduxState.copy(user = updatedUser)

            // No follow-up action is dispatched.
            Pair(updatedReduxState, null)
        }
}
