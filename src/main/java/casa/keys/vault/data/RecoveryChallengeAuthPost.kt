/*
 * Sends one authenticated request through the shared HttpClient and hands the result to the
 * caller's onSuccess or onFailure callback. run first gets an Authorization header while holding
 * the client's refresh-token mutex. That step either reuses the current API token or trades the
 * stored refresh token for new tokens, which it saves in safeStore. With no header, run fails the
 * call in offline mode or while the machine is locked, and otherwise invalidates app state and
 * restarts. With a header, the status decides the path: parse the body, restart, show maintenance,
 * or report the failure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import java.net.HttpURLConnection
import kotlin.reflect.KClass

/**
 * respClazz is passed with the response body to client.parseResponse when the status is below 300.
 */
class RecoveryChallengeAuthPost (
    private val client: HttpClient,
    private val method: HttpMethod,
    private val url: String,
    private val content: OutgoingContent,
    private val onSuccess: (Any) -> Unit,
    private val onFailure: (Any) -> Unit,
    private val respClazz: KClass<*>,
) {
    suspend fun run() {
        val authHeaders = authorizationHeaders()
        // A null header means there was no usable token and no refresh succeeded; the branches
        // below differ only in how they react to that.
        if (authHeaders == null) {
            if (client.repository.getBoolean("offline_mode") == true) {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline" +
                        " mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
                return
            }
            else if (client.machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is" +
                        " locked so its possible we just could not get it. throwing exception" +
                        " instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
                return
            }
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state" +
                    " and restarting to splash, apiToken: ${if (client.apiAuthToken != null) "<redacted>" else "null"}, refreshToken:" +
                    " ${if (client.safeStore["refresh_token"] != null) "<redacted>" else "null"}", Throwable())
            client.appController.invalidateAndRestart()
            return
        }
        try {
            val (stat, body) = client.execCall(method, url, authHeaders, content)
            // Any status below 300 counts as success; parsing runs on Dispatchers.Default rather
            // than the main dispatcher.
            if (stat < 300) {
                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(body, respClazz, url, onSuccess, onFailure)
                }
            }
            else if(stat == HttpURLConnection.HTTP_UNAUTHORIZED
                && !(body.contains("Incorrect account email or password")
                || body.contains("email-validation-error")
                || body.contains("otp-required")
                || body.contains("otp-invalid"))) {
                // need to restart
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                // A 401 whose body has none of the four credential or OTP markers is treated as a
                // bad token; 401s with a marker reach the final else and onFailure.
                client.appController.invalidateAndRestart()
                return
            }
            else if ((stat == HttpURLConnection.HTTP_UNAVAILABLE || stat == HttpURLConnection.HTTP_BAD_GATEWAY)) {
                HttpClient.logger.error("received $stat, show maintenance screen")
                client.appController.showMaintenanceWindow()
            }
            else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, stat, body)
                }
            }
        }
        catch (ex: Exception) {
            // A message containing "423" becomes NetworkError(423) and is delivered straight away
            // on the current coroutine, not on Dispatchers.Main like the other failures.
            if (ex.message?.contains("423") == true) {
                val networkError = Repository.NetworkError(423, ex.message ?: "")
                this.onFailure(networkError)
            }
            else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, ex)
                }
            }
        }
    }

    private suspend fun authorizationHeaders(): Map<String, String>? {
        val mutex = client.refreshTokenMutex
        // A missing mutex yields no header, which run handles the same way as a missing token.
        if (mutex == null) {
            return null
        }
        else {
            // Holding the lock through the whole check-and-refresh keeps concurrent callers from
            // refreshing at the same time.
            mutex.lock()
            try {
                return refreshedAuthorizationHeaders()
            }
            finally {
                // The unlock sits in finally so an exception or cancellation during the refresh
                // cannot leave the mutex held.
                mutex.unlock()
            }
        }
    }


    private suspend fun refreshedAuthorizationHeaders(): Map<String, String>? {
        val apiToken = client.apiAuthToken
        val apiDate = if (apiToken != null) getDate(apiToken, client.parser) else null
        if (apiToken == null || apiToken.isBlank()) {
            return null
        }
        else if ((apiDate == null || !apiDate.isAfter(DateTime.now())) && client.safeStore["refresh_token"] != null) {
            try {
                val s = client.safeStore["refresh_token"]
                var refreshTokenDate = if (s != null) getDateAndUserId(s)?.first else null
                // A refresh token whose date cannot be read gets epoch 0, which the check below
                // skips, so the refresh is still tried.
                if (refreshTokenDate == null) refreshTokenDate = DateTime(0L)
                // only refresh while the refresh token's date is more than a second in the future
                if (refreshTokenDate.millis != 0L && refreshTokenDate.minus(1000L).isBeforeNow) {
                    HttpClient.logger.error("cannot refresh token.  refresh token str=<redacted>, " +
                            "refreshtoken date=$refreshTokenDate")
                    return null
                }
                HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                // The refresh request sends no auth headers; its JSON body is {"refreshToken": s}.
                val r = client.execCall(HttpMethod.Post, client.refreshTokenUrl, null,
                    TextContent(client.parser.serialize(mapOf("refreshToken" to s)), ContentType.Application.Json))
                // A failed refresh status returns null, so run takes its no-token path.
                if (r.first >= 300) return null
                val m = client.parser.deserialize(r.second, AuthTokens::class) as AuthTokens
                // Only non-null tokens overwrite the stored values; a missing one leaves the
                // earlier entry in place.
                if (m.token != null) {
                    client.safeStore.save("auth_token", m.token!!)
                }
                if (m.refreshToken != null) {
                    client.safeStore.save("refresh_token", m.refreshToken!!)
                }
                return mapOf("Authorization" to "Bearer ${m.token}")
            }
            catch (ex: Exception) {
                // Failures while reading dates, sending the request or deserializing are logged
                // and turn into null.
                HttpClient.logger.error(ex.safeMessage, ex)
                return null
            }
        }
        else {
            // The token is not blank and is either still in date or has no stored refresh token,
            // so it is sent as is.
            return mapOf("Authorization" to "Bearer $apiToken")
        }
    }
}
