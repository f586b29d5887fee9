/*
 * Logs a user out and picks the state that follows. When the inherited check passes, it deletes
 * the user's stored notification token on the IO dispatcher while it deletes the server session,
 * and waits for both. Failures in either call are logged and swallowed, so logout always goes on.
 * A stored setting and the action's force flag then decide whether to clear only the API tokens or
 * reset the whole state and send a ClearCacheAction.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.Cache
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.action.ClearCacheAction
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.userCloudTokenKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class LogoutReducer(
        private val repository: Repository,
        private val vaultApiClient: VaultApiClient,
        private val cache: Cache,
        private val casaReduxStore : CasaReduxStore
) : VaultAuthCallReducer() {

    override fun reduces(action: Action, reduxState: ReduxState?)
            = action is LogoutAction

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair <ReduxState, Action?> {

        // Any other action or state type is a routing error, so it throws instead of reducing.
        if (action !is LogoutAction || reduxState !is CasaReduxState) Reducer.throwIllegalStateException(action, reduxState)

        if (super.reduces (action,reduxState)) {


                // coroutineScope suspends until the launched token job and the session deletion
                // both finish, so the new state is returned only after both calls.
                coroutineScope {


                    // notification token removal runs in the background
                    launch(Dispatchers.IO) {




                        withApiToken(reduxState) {


                            val user = reduxState.user

                            // With no user or no user id, the token cleanup is skipped without
                            // error.
                            val userCloudTokenKey = userCloudTokenKey(user?.id?:return@withApiToken)

                            val currentToken = repository.getString(userCloudTokenKey)

                            logger.debug("current token present: ${currentToken != null}")

                            currentToken?.also { token ->

                                try {

                                    vaultApiClient.deleteNotificationTokens(token)

                                    logger.debug("successfully deleted notification token")

                                    // The key is removed only after the server delete succeeds, so
                                    // a failed delete leaves the stored token in place.
                                    repository.remove(userCloudTokenKey)
                                }
                                catch(e : Exception) {
                                    logger.error(e.safeMessage,e)
                                }
                            }
                        }





                    }


                    withApiToken(reduxState) {


                        try {

                            vaultApiClient.deleteServerSession()
                        }
                        catch (e : Exception) {

                            logger.error (e.safeMessage,e)
                        }
                    }
                }


        }

        val clearCache = repository.getBoolean ("clear_cache_on_logout")

        logger.debug ("clear cache on logout = $clearCache")


        // Only when both the setting and forceClearCache are exactly false are the tokens dropped
        // and the rest of the state kept; any other value resets the state.
        return if (clearCache == false

            && action.forceClearCache == false) {

            logger.info ("not clearing cache")

            reduxState.copy(apiToken = null, apiRefreshToken = null) to null

        } else {

            CasaReduxState () to ClearCacheAction ()
        }
    }

    companion object : LoggerCompanion (LogoutReducer::class)

}
