/*
 * Drives two-factor setup through the vault API. Linking fetches a one-time code, while confirming
 * and deleting send the user's code. Every branch runs inside withApiToken and returns the state
 * unchanged with no follow-up action. A result reaches the caller only through a field written on
 * the action, as with otpCode.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ConfirmTwoFACodeAction
import casa.keys.vault.redux.impl.action.DeleteTwoFACodeAction
import casa.keys.vault.redux.impl.action.LinkTwoFAAction
import casa.keys.vault.toolbox.withApiToken

class TwoFAReducer(val vaultApiClient: VaultApiClient): VaultAuthCallReducer() {
    override fun reduces(
        action: Action,
        reduxState: ReduxState?
    ): Boolean {
        return reduxState is CasaReduxState && (action is LinkTwoFAAction || action is ConfirmTwoFACodeAction
                || action is DeleteTwoFACodeAction) && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action) = withApiToken(reduxState) {
        if (reduxState !is CasaReduxState) throwIllegalStateException(action, reduxState)

        when(action) {
            is LinkTwoFAAction -> {
                val authCodeDetailsFromServer = vaultApiClient.getTwoFALinkCode()
                // Only the first part of the server's pair is kept, and it is written onto the
                // action for the caller to read.
                action.otpCode = authCodeDetailsFromServer.first
            }

            is ConfirmTwoFACodeAction -> vaultApiClient.putTOTPAuthCode(action.code)

            is DeleteTwoFACodeAction -> vaultApiClient.deleteTOTPAuthCode(action.code)

            else -> throwIllegalStateException(action, reduxState)
        }

        reduxState to null
    }
}
