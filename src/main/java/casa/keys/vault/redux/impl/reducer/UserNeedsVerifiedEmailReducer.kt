/*
 * Checks whether the user's email is verified. If the server says it is, the fetched user replaces
 * the one in state. Otherwise a new verification email is requested and the state stays as it was.
 * Work is only accepted while the inherited check finds the apiToken's date still ahead.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UserNeedsVerifiedEmailAction
import casa.keys.vault.toolbox.VaultAuthContextElement
import kotlinx.coroutines.withContext

/**
 * Adds the state type and action tests to the base token-date check.
 */
class UserNeedsVerifiedEmailReducer(private val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        if (reduxState !is CasaReduxState) return false

        return action is UserNeedsVerifiedEmailAction && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (action is UserNeedsVerifiedEmailAction && reduxState is CasaReduxState) {
            if (reduxState.user != null) {

                // reduces only passes states that have a token, so a null here means reduce was
                // reached without that check.
                val t = reduxState.apiToken
                if (t == null) {
                    throw IllegalStateException("apiToken was null")
                } else {
                    return withContext(VaultAuthContextElement(t)) {
                        val user = vaultApiClient.getUser().component1()
                        // A null verifiedEmail counts as unverified and takes the resend branch.
                        if (user.verifiedEmail == true) {
                            return@withContext Pair(reduxState.copy(user = user), null)
                        } else {
                            // The id comes from the user already held in state, and neither branch
                            // returns a follow-up action.
                            vaultApiClient.postResendEmailVerification(reduxState.user!!.id)

                            return@withContext Pair(reduxState, null)
                        }
                    }
                }
            }
        }

        throwIllegalStateException(action, reduxState)
    }
}
