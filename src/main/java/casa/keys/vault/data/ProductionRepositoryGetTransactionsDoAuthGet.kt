/*
 * Sends an authenticated HTTP call and routes its result to callbacks or to app-level actions. A
 * bearer header is built under refreshTokenMutex. refreshedAuthorization keeps the stored api
 * token while its embedded date is in the future, or when no refresh token exists. Otherwise
 * refreshAuthorization posts the refresh token to refreshTokenUrl and saves the returned tokens in
 * safeStore. Responses below 300 are parsed off the main thread, a plain 401 restarts the app, 502
 * and 503 show maintenance, and the rest become network errors.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

suspend fun HttpClient.productionRepositoryGetTransactionsDoAuthGet(
    method: HttpMethod,
    url: String,
    body: OutgoingContent,
    onSuccess: (Any?) -> Unit,
    onFailure: (Any?) -> Unit,
    clazz: KClass<*>,
) {
    // Holding the mutex lets only one call at a time read or refresh tokens; a null mutex yields
    // no header, so the request falls to the no-key branches below.
    val authHeader: Map<String, String>? = refreshTokenMutex?.withLock {
        refreshedAuthorization()
    }

    if (authHeader != null) {
        try {
            val resp = execCall(method, url, authHeader, body)
            // Any status under 300 counts as success, and parsing runs on Dispatchers.Default
            // before reaching the callbacks.
            if (resp.first < 300) {
                coroutineScope.launch(Dispatchers.Default) {
                    parseResponse(
                        resp.second, clazz, url, onSuccess, onFailure
                    )
                }
            } else if (
                resp.first == 401 &&
                !(resp.second.contains("Incorrect account email or password") ||
                        resp.second.contains("email-validation-error") ||
                        resp.second.contains("otp-required") || resp.second.contains("otp-invalid"))
            ) {
                // jwt is expired or invalid
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                // A 401 is treated as a bad token only when its body names none of the login,
                // email-validation or otp errors; those errors instead reach onFailure through the
                // final else.
                appController.invalidateAndRestart()
            } else if (resp.first == 503 || resp.first == 502) {
                HttpClient.logger.error("received ${resp.first}, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, resp.first, resp.second)
                }
            }
        } catch (e: Exception) {
            // An exception whose message mentions 423 becomes a 423 NetworkError, delivered
            // straight from the calling coroutine rather than on Main.
            if (e.message?.contains("423") == true) {
                onFailure(Repository.NetworkError(423, e.message?:""))
            }else{
                coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, e)
                }
            }
        }
    } else {
        // Reached when no token header could be built; offline mode and a locked device fail the
        // call without logging the user out.
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        } else if (machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) {
                deliverLocked(onFailure)
            }
        } else {
            HttpClient.logger.error(
                "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${
                    apiAuthToken?.let { "<redacted>" }
                }, refreshToken: ${
                    safeStore["refresh_token"]?.let { "<redacted>" }
                }",
                Throwable()
            )
            appController.invalidateAndRestart()
        }
    }
}

private suspend fun HttpClient.refreshedAuthorization(): Map<String, String>? {
    val apiToken = apiAuthToken
    val apiTokenDateTime = apiToken?.let { getDate(it, parser) }
    // A blank or missing token gives no header, so the caller takes its no-key path.
    if (apiToken.isNullOrBlank()) {
        return null
    }

    // A token whose date cannot be read counts as expired.
    val apiTokenNotExpired = apiTokenDateTime?.isAfter(DateTime.now()) ?: false
    val refreshToken = if (apiTokenNotExpired) {
        null
    } else {
        safeStore["refresh_token"]
    }

    // An expired token with no refresh token is still sent, so a resulting 401 then restarts the
    // app.
    return if (apiTokenNotExpired || refreshToken == null) {
        mapOf("Authorization" to "Bearer $apiToken")
    } else {
        try {
            refreshAuthorization()
        } catch (e: Exception) {
            HttpClient.logger.error(e.safeMessage, e)
            null
        }
    }
}

private suspend fun HttpClient.refreshAuthorization(): Map<String, String>? {
    val mapJson = safeStore["refresh_token"]

    // A missing or unreadable refresh token falls back to the epoch, which is never ahead of now,
    // so no refresh is tried.
    val refreshTokenDateTime = if (mapJson != null) {
        getDateAndUserId(mapJson)?.first
    } else {
        null
    } ?: DateTime(0L)

    // True when the date is more than one second ahead.
    return if (refreshTokenDateTime.minus(1000).isAfterNow) {
        // For example, a refresh date half a second from now fails the one-second margin and is
        // not used.
        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

        val map = mapOf("refreshToken" to mapJson)
        val mapStr = parser.serialize(map)
        val body = TextContent(mapStr, ContentType.Application.Json)
        val resp = execCall(HttpMethod.Post, refreshTokenUrl, null, body)
        if (resp.first < 300) {
            val authTokens = parser.deserialize(resp.second, AuthTokens::class) as AuthTokens
            // Both tokens are saved before the header is built; a null value leaves the stored one
            // unchanged.
            authTokens.token?.let { safeStore.save("auth_token", it) }
            authTokens.refreshToken?.let { safeStore.save("refresh_token", it) }
            mapOf("Authorization" to "Bearer ${authTokens.token}")
        } else {
            // A failed refresh returns null, which the caller handles like a missing key.
            null
        }
    } else {
        HttpClient.logger.error("cannot refresh token.  refresh token str=${mapJson?.let { "<redacted>" }}, refreshtoken date=$refreshTokenDateTime")
        null
    }
}
