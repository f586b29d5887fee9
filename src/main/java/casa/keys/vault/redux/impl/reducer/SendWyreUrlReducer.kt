package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.SendWyreApiClient
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.SendWyreLimitsChangeAction
import casa.keys.vault.redux.impl.action.SendWyreUrlAction
import casa.keys.vault.splitQuery
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class SendWyreUrlReducer(
        private val sendWyreApiClient: SendWyreApiClient
) : Reducer() {

    companion object : LoggerCompanion(SendWyreUrlReducer::class) {
        const val CALLBACK_PATH_SUCCESS = "sendwyre-success"
        const val CALLBACK_PATH_FAILURE = "sendwyre-failure"
        const val CASA_SCHEME_AND_HOST = "casa://casa"
    }


    /**
     * Selection depends only on the action type, so the state may be null here.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return action is SendWyreUrlAction
    }

    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        // The state type is not checked in reduces, so a non-Casa state fails here with an
        // exception.
        if (action !is SendWyreUrlAction || reduxState !is CasaReduxState) {
            throw IllegalStateException("could not reduce $action with $reduxState")
        }
        return handleUrl(reduxState = reduxState, action = action)
    }



    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    private suspend fun handleUrl(reduxState: CasaReduxState, action: SendWyreUrlAction): Pair<ReduxState, Action?> {
        val url = action.url
        logger.debug("handlingUrl: $url")

        // Any other URL skips all handling, leaves action.success untouched and falls through to
        // the unchanged-state return.
        if (url.startsWith(CASA_SCHEME_AND_HOST)) {
            logger.info("caught " + url)
            val uri = URI(url)
            logger.info("path: " + uri.path)

            // The parameters are only logged; the safe calls keep a null map from failing.
            val params: Map<String, String>? = splitQuery(uri.query)
            logger.info("params: " + params?.size)
            params?.forEach { logger.debug(it.key + "->" + it.value) }

            when (uri.path) {

                "/$CALLBACK_PATH_SUCCESS" -> {
                    // The flag is written onto the action object, so any code holding this action
                    // sees the outcome.
                    action.success = true
                    // Without bioInfo, no limits request is made.
                    reduxState.bioInfo?.let { bioInfo ->
                        // waits until the limits request launched below has finished
                        supervisorScope {
                            // Any Exception from the API call or the dispatch is caught and
                            // logged, so it never propagates out of reduce.
                            launch(Dispatchers.IO) {
                                try {
                                    val userLimits = sendWyreApiClient.getUserLimits(
                                            firstName = bioInfo.firstName,
                                            lastName = bioInfo.lastName,
                                            email = bioInfo.email,
                                            addressStreet1 = bioInfo.addressStreet1,
                                            addressStreet2 = bioInfo.addressStreet2,
                                            addressCity = bioInfo.addressCity,
                                            addressState = bioInfo.addressState,
                                            addressPostalCode = bioInfo.addressPostalCode,
                                            addressCountry = bioInfo.addressCountry,
                                            phone = bioInfo.phone)
                                    // Only the first element of the returned pair is used.
                                    val usdLimit = userLimits.first
                                    // If no Dispatcher instance exists, the fetched limit is
                                    // dropped silently.
                                    Dispatcher.instance?.dispatch(SendWyreLimitsChangeAction(
                                            sendWyreLimits = usdLimit))
                                } catch (e: Exception) {
                                    logger.error(e.safeMessage, e)
                                }
                            }
                        }
                    }
                }

                "/$CALLBACK_PATH_FAILURE" -> {
                    action.success = false
                }

                else -> reduxState to null
            }

        }
        // Every path ends here, returning the input state unchanged and no next action.
        return reduxState to null
    }


}
