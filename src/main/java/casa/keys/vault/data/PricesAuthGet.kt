/*
 * Performs one authenticated HTTP call for prices and reports the result through onSuccess or
 * onFailure on the Main dispatcher. run first builds an Authorization header while holding the
 * client's refresh mutex. When the access token's date has passed and a refresh token is stored,
 * it refreshes the token through refreshTokenUrl. If no header can be built, invalidateIfAllowed
 * takes over. Otherwise the call runs and its status picks the path: below 300 the body is parsed
 * on Default, a 401 judged as JWT expiry restarts the app, 502 or 503 shows maintenance, and other
 * statuses or thrown exceptions reach onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.Prices
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import kotlin.reflect.KClass

class PricesAuthGet(
    private val client: HttpClient,
    private val method: HttpMethod,
    private val url: String,
    private val content: OutgoingContent,
    private val onSuccess: (Prices) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val respClazz: KClass<*>,
) {
    suspend fun run() {
        // A null header map ends run here, and invalidateIfAllowed then chooses between offline,
        // locked and restart handling.
        val authHeaders = authHeaders() ?: return invalidateIfAllowed()

        try {
            val (status, bodyStr) = client.execCall(method, url, authHeaders, content)
            // Any status below 300, such as 200 or 204, counts as success, and onHttpSuccess
            // returns Unit, so this return simply ends run.
            if (status < 300) return onHttpSuccess(bodyStr)
            // An expired JWT restarts the app, and onFailure is never called on this path.
            if (isJwtExpired(status, bodyStr)) {
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
                return
            }

            // Gateway errors open the maintenance window without calling onFailure. Every other
            // status reaches onFailure as a NetworkError carrying the status and the body.
            if (status == 503 || status == 502) {
                HttpClient.logger.error("received $status, show maintenance screen")
                client.appController.showMaintenanceWindow()
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(Repository.NetworkError(status, bodyStr))
                }
            }
        } catch (e: Exception) {
            handleFailure(e)
        }
    }

    // A 401 that is not caused by bad credentials or OTP problems means the JWT is no longer accepted.
    private fun isJwtExpired(status: Int, bodyStr: String): Boolean =
        status == 401 &&
            !bodyStr.contains("Incorrect account email or password") &&
            !bodyStr.contains("email-validation-error") &&
            !bodyStr.contains("otp-required") &&
            !bodyStr.contains("otp-invalid")

    private fun handleFailure(e: Exception) {
        // An exception whose message contains the text 423 is reported as NetworkError(423,
        // message). Any other exception, including one with a null message, is passed on
        // unchanged.
        val isRateLimit = e.message?.contains("423") == true
        if (isRateLimit) client.coroutineScope.launch(Dispatchers.Main) { onFailure(Repository.NetworkError(423, e.message ?: "")) }
        else client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }

    private fun onHttpSuccess(bodyStr: String) {
        // Deserialization runs on Default and both outcomes are posted back to Main. A parse
        // exception becomes an onFailure call through PricesFailureDelivery rather than reaching
        // run's catch.
        client.coroutineScope.launch(Dispatchers.Default) {
            try {
                val respObj = client.parser.deserialize(bodyStr, respClazz)
                client.coroutineScope.launch(Dispatchers.Main) {
                    PricesSuccessDelivery(onSuccess, respObj).run()
                }
            } catch (e: Exception) {
                client.coroutineScope.launch(Dispatchers.Main) {
                    PricesFailureDelivery(onFailure, e).run()
                }
            }
        }
    }

    private fun invalidateIfAllowed() {
        // Offline mode is checked first; a getBoolean result of null or false counts as not
        // offline.
        val offlineRequested = client.repository.getBoolean("offline_mode") == true
        if (offlineRequested) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            client.coroutineScope.launch(Dispatchers.Main) { deliverOffline(onFailure) }
            return
        }

        // When the device is locked the token may only have been unreadable, so the request fails
        // through onFailure instead of invalidating state.
        if (client.machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            client.coroutineScope.launch(Dispatchers.Main) { deliverLocked(onFailure) }
            return
        }

        HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${client.apiAuthToken?.let { "<redacted>" }}, refreshToken: ${client.safeStore.get("refresh_token")?.let { "<redacted>" }}", Throwable())
        client.appController.invalidateAndRestart()
    }

    // Builds the Authorization header under refreshTokenMutex, refreshing an expired token when possible.
    private suspend fun authHeaders(): Map<String, String>? {
        // With no mutex, null is returned and no header is built. Holding the lock makes
        // concurrent calls wait, so refreshes made through this path run one at a time.
        val mutex = client.refreshTokenMutex ?: return null
        mutex.withLock { return resolveAuthHeaders() }
    }

    private suspend fun resolveAuthHeaders(): Map<String, String>? {
        val apiToken = client.apiAuthToken ?: return null
        val tokenDate = getDate(apiToken, client.parser)
        if (apiToken.isBlank()) return null
        // A token dated in the future is sent as is; for example, one dated an hour ahead yields a
        // Bearer header with that token.
        if (tokenDate != null && tokenDate.isAfter(DateTime.now())) return mapOf("Authorization" to "Bearer $apiToken")
        // If the token is expired or undated but no refresh token is stored, the old token is
        // still sent and the server's reply decides the outcome.
        if (client.safeStore.get("refresh_token") == null) {
            return mapOf("Authorization" to "Bearer $apiToken")
        }
        return refreshHeaders()
    }

    // MUST only be called from inside refreshTokenMutex.
    private suspend fun refreshHeaders(): Map<String, String>? {
        try {
            val refreshToken = client.safeStore.get("refresh_token")
            val refreshTokenDate =
                refreshToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
            // Refresh is refused when the refresh token's date minus 1000 ms is already past;
            // a missing token or unreadable date falls back to DateTime(0L), which is always refused.
            if (refreshTokenDate.minus(1000).isBeforeNow) {
                HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
                return null
            }
            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
            val (newStatus, newBody) = client.execCall(
                HttpMethod.Post,
                client.refreshTokenUrl,
                null,
                TextContent(
                    client.parser.serialize(mapOf("refreshToken" to refreshToken)),
                    ContentType.Application.Json
                )
            )
            // A refresh answered with status 300 or above returns null, which sends run into
            // invalidateIfAllowed.
            if (newStatus >= 300) {
                return null
            }

            val authTokens = client.parser.deserialize(newBody, AuthTokens::class) as AuthTokens
            // Each new token is saved only when present, so a null refresh token leaves the
            // previous one in safeStore.
            authTokens.token?.let { client.safeStore.save("auth_token", it) }
            authTokens.refreshToken?.let {
                client.safeStore.save(
                    "refresh_token",
                    it
                )
            }
            return mapOf("Authorization" to "Bearer ${authTokens.token}")
        } catch (e: Exception) {
            // Any exception during the refresh, including a deserialization failure, is logged and
            // turned into a null result.
            HttpClient.logger.error(e.safeMessage, e)
            return null
        }
    }
}
