/*
 * Refreshes an existing SendWyre account in Redux state: the account and its ACH limits are
 * fetched in parallel inside withApiToken, and a copied state holding both plus a fresh timestamp
 * is returned with no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SendWyreRefreshAccountAction
import casa.keys.vault.toolbox.withApiToken
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.joda.time.DateTime

class SendWyreRefreshAccountReducer(
    private val sendWyreApiClient: SendWyreApiClient,
) : Reducer() {
    /**
     * Matches only when an account is already stored, so a refresh never fills in a missing
     * account.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is SendWyreRefreshAccountAction
                && reduxState is CasaReduxState
                && reduxState.sendWyreAccount != null
    }

    /**
     * The reduces check is repeated so that any other input reaching reduce falls to the exception
     * branch.
     */
    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> =
        if (action is SendWyreRefreshAccountAction
            && reduxState is CasaReduxState
            && reduxState.sendWyreAccount != null
        ) {
            withApiToken(reduxState) {
                coroutineScope {
                    // Account and ACH limits are fetched concurrently.
                    val accountD = async { sendWyreApiClient.getAccount().first }
                    // Only the first element of each client result is kept.
                    val accountLimitsD = async { sendWyreApiClient.getAchLimits().first }
                    reduxState.copy(
                        sendWyreAccount = accountD.await(),
                        sendWyreAccountLimits = accountLimitsD.await(),
                        sendWyreAccountLimitsCreatedAt = DateTime.now(),
                    ) to null as Action?
                }
            }
        } else {
            throwIllegalStateException(action, reduxState)
        }
}
