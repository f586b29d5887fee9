/*
 * Handles two account actions by calling the SendWyre client under an auth context built from the
 * state's API token. A SendWyreAccountAction yields a state copy holding the new account. A
 * CreatePlaidLinkAction stores the returned token on the action object and keeps the state
 * unchanged; neither queues a follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.CreatePlaidLinkAction
import casa.keys.vault.redux.impl.action.SendWyreAccountAction
import casa.keys.vault.toolbox.VaultAuthContextElement
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class SendWyreAccountCreateReducer(private val sendWyreApiClient: SendWyreApiClient) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return reduxState is CasaReduxState && (action is SendWyreAccountAction || action is CreatePlaidLinkAction)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        if (reduxState !is CasaReduxState) {
            throwIllegalStateException(action, reduxState)
        }

        // A missing token fails here, before any client call is made.
        val apiToken = reduxState.apiToken ?: throw IllegalStateException("apiToken was null")

        // Client calls below run with the token added to their coroutine context.
        return withContext(VaultAuthContextElement(apiToken)) {
            when (action) {
                is SendWyreAccountAction -> supervisorScope {
                    // Only the first element of the returned pair is kept.
                    val sendWyreAccount = sendWyreApiClient.createUserAccount().first
                    reduxState.copy(sendWyreAccount = sendWyreAccount) to null
                }
                is CreatePlaidLinkAction -> {
                    supervisorScope {
                        // A null token throws IllegalStateException with this message instead of
                        // reaching the caller as null.
                        action.plaidLinkToken = checkNotNull(sendWyreApiClient.createPlaidLinkToken(action.packageName)) {
                            "create plaid link failed"
                        }
                        reduxState to null
                    }
                }
                else -> {
                    throwIllegalStateException(action, reduxState)
                }
            }
        }
    }
}
