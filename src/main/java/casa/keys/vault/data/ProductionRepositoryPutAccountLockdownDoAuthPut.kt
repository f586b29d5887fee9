/*
 * Performs an HTTP call with a bearer token and routes the result to callbacks or to app-level
 * recovery. putAccountLockdownDoAuthPut first asks resolveAuthHeader for a header. That helper
 * holds the client's refresh mutex while it checks the api token's expiry and, if the token has
 * expired, trades the stored refresh token for new tokens. A null header means no usable token.
 * Otherwise the response status decides between parsing, restarting, the maintenance screen and
 * failure delivery.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import kotlin.reflect.KClass

/**
 * When the app restarts or shows the maintenance window, neither onSuccess nor onFailure is
 * called.
 */
suspend fun putAccountLockdownDoAuthPut(
    client: HttpClient,
    httpMethod: io.ktor.http.HttpMethod,
    url: String,
    outgoingContent: OutgoingContent,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    // Null covers several cases: no mutex, a blank or missing token, a refresh that cannot
    // proceed, or a refresh that failed.
    val authHeader = resolveAuthHeader(client)
    if (authHeader == null) {
        when {
            // Offline mode is checked before the lock state, so a locked device in offline mode
            // still gets the offline failure.
            client.repository.getBoolean("offline_mode") == true -> {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
                return
            }
            client.machine.isLocked -> {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
                return
            }
            else -> {
                // Logs only whether each token exists, never the token values.
                HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}", Throwable())
                client.appController.invalidateAndRestart()
                return
            }
        }
    }

    try {
        // execCall returns the status code and the body text as a pair.
        val (statusCode, respStr) = client.execCall(httpMethod, url, authHeader, outgoingContent)

        when {
            // Any status under 300, such as 204, is parsed on the Default dispatcher rather than
            // on Main.
            statusCode < 300 -> {
                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(respStr, respClazz, url, onSuccess, onFailure)
                }
            }
            // A 401 whose body names a credential or OTP error is passed to onFailure, not treated
            // as an expired session. For example, a 401 containing "otp-required" falls to the
            // else branch.
            statusCode == HttpStatusCode.Unauthorized.value &&
                !respStr.contains("Incorrect account email or password") &&
                !respStr.contains("email-validation-error") &&
                !respStr.contains("otp-required") &&
                !respStr.contains("otp-invalid") -> {
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
            }
            // A 502 or 503 opens the maintenance window instead of calling onFailure.
            statusCode == HttpStatusCode.ServiceUnavailable.value ||
                statusCode == HttpStatusCode.BadGateway.value -> {
                HttpClient.logger.error("received $statusCode, show maintenance screen")
                client.appController.showMaintenanceWindow()
            }
            else -> {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, statusCode, respStr)
                }
            }
        }
    } catch (e: Exception) {
        // A message containing "423" calls onFailure directly on the current coroutine, without
        // switching to Main.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                client.notifyFailure(onFailure, e)
            }
        }
    }
}

// Builds the Authorization header, refreshing the api token under the refresh mutex when it has expired.
private suspend fun resolveAuthHeader(client: HttpClient): Map<String, String>? {
    // With no refresh mutex, the caller sees the same null as a missing token.
    val mutex = client.refreshTokenMutex ?: return null
    // Holding the lock means at most one coroutine checks and refreshes the token at a time.
    return mutex.withLock {
        val apiAuthToken = client.apiAuthToken
        val date = if (apiAuthToken != null) getDate(apiAuthToken, client.parser) else null
        if (apiAuthToken == null || apiAuthToken.isBlank()) {
            return@withLock null
        }
        // An expiry date that cannot be parsed makes the token count as expired.
        val tokenValid = date != null && date.isAfter(DateTime.now())
        if (!tokenValid && client.safeStore.get("refresh_token") != null) {
            try {
                val refreshToken = client.safeStore.get("refresh_token")
                // A missing date becomes epoch 0, which fails the check below.
                val refreshDate = refreshToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
                // Refresh goes ahead only while refreshDate minus one second is still ahead; a
                // past date returns null.
                if (refreshDate.minus(1000L).isBeforeNow) {
                    HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshDate")
                    return@withLock null
                }
                HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                val content = TextContent(
                    client.parser.serialize(mapOf("refreshToken" to refreshToken)),
                    ContentType.Application.Json
                )
                // The refresh request is sent with no Authorization header.
                val (statusCode, respStr) = client.execCall(HttpMethod.Post, client.refreshTokenUrl, null, content)
                // A refresh rejected with a status of 300 or above yields a null header.
                if (statusCode >= 300) {
                    return@withLock null
                }
                val tokens = client.parser.deserialize(respStr, AuthTokens::class) as AuthTokens
                tokens.token?.let { client.safeStore.save("auth_token", it) }
                tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
                mapOf("Authorization" to "Bearer ${tokens.token}")
            } catch (e: Exception) {
                HttpClient.logger.error(e.safeMessage, e)
                null
            }
        } else {
            // This branch runs for a valid token, and also for an expired one when no refresh
            // token is stored; in that case the expired token is still sent.
            mapOf("Authorization" to "Bearer $apiAuthToken")
        }
    }
}
