/*
 * Refreshes the vault API tokens when an authenticated action arrives and the access token is
 * within a minute of expiring. reduces() checks the tokens in the state, while reduce() checks
 * again against the safe store under the shared mutex. It then refreshes through the API client,
 * saves the new tokens and copies them into the state. On an API error, tokens that another
 * refresh saved can be used instead.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SafeStore
import casa.keys.vault.VaultApiClient
import casa.keys.vault.data.getDate
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.VaultAuthenticatedAction
import casa.keys.vault.toolbox.JsonParser
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VaultAuthRefreshReducer(
    private val vaultApiClient: VaultApiClient,
    private val safeStore: SafeStore,
    private val refreshTokenMutex: Mutex,
) : Reducer() {

    companion object : LoggerCompanion(VaultAuthRefreshReducer::class)

    override fun reduces(action: Action, reduxState: ReduxState?): Boolean  =
        action is VaultAuthenticatedAction && reduxState is CasaReduxState &&
                hasValidRefreshState(reduxState.apiRefreshToken, reduxState.apiToken)

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState?, Action?> {
        reduxState as CasaReduxState
        /**
         * The mutex is shared, so refreshes run one at a time, and the stored tokens are checked
         * again because another holder may already have refreshed them.
         */
        refreshTokenMutex.withLock {
            val apiToken = safeStore.get("auth_token")

            if (hasValidRefreshState(safeStore.get("refresh_token"), apiToken)) {
                try {
                    // The refresh token comes from the state, which reduces() required to be
                    // non-null.
                    val (credentialsV1 , _) = vaultApiClient.refreshAuthCreds(reduxState.apiRefreshToken!!)

                    // A null token in the response is not saved, but the state copy below still
                    // takes the null.
                    credentialsV1.token?.let { safeStore.save("auth_token", it) }
                    credentialsV1.refreshToken?.let { safeStore.save("refresh_token", it) }

                    return Pair(reduxState.copy(
                        apiToken = credentialsV1.token,
                        apiRefreshToken = credentialsV1.refreshToken
                    ), action)
                } catch (e: VaultApiError) {
                    logger.warn(e.safeMessage, e)
                    // Tokens stored meanwhile by another refresh can still be used
                    val newApiToken = safeStore.get("auth_token")
                    val refreshToken = safeStore.get("refresh_token")

                    if (newApiToken != null && refreshToken != null) {
                        val newTokenExpires = getDate(newApiToken, JsonParser)
                        val refreshTokenExpires = getDate(refreshToken, JsonParser)
                        // The same tokens that just failed are not reused.
                        if (newTokenExpires?.isAfterNow == true &&
                            refreshTokenExpires?.isAfterNow == true &&
                            newApiToken != reduxState.apiToken &&
                            refreshToken != reduxState.apiRefreshToken) {

                            return Pair(reduxState.copy(
                                apiToken = newApiToken,
                                apiRefreshToken = refreshToken
                            ), action)
                        }
                    }

                    throw e
                }
            }

            // No refresh is due, so the state is unchanged and no follow-up action is returned.
            return Pair(reduxState, null)
        }
    }

    // True when both tokens exist and the API token expires within the next minute
    private fun hasValidRefreshState(refreshToken: String?, apiToken: String?): Boolean {
        if (refreshToken == null || apiToken == null) {
            return false
        }

        // For example, a token expiring at 12:00:30 gives 11:59:30, which is already past at
        // 11:59:45, so a refresh is due.
        val date = getDate(apiToken, JsonParser)?.minusMinutes(1)

        return date != null && date.isBeforeNow
    }

}
