/*
 * Sends one authenticated HTTP request from an HttpClient and routes the result to the caller's
 * callbacks or to app-wide actions. While holding refreshTokenMutex it reads the API token and
 * checks its date with getDate. If that date has passed, it posts the stored refresh token to
 * refreshTokenUrl and saves the returned tokens in safeStore; otherwise it uses the current token.
 * The Bearer header built in that step drives the execCall that follows, and 2xx bodies are parsed
 * on Dispatchers.Default. When no header could be built, offline mode and a locked machine fail
 * the call through onFailure, and every other case restarts the app.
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
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

/**
 * @param httpMethod is the http method to use with this call
 * @param url is the url of this call.
 * @param outgoingContent is the ktor [OutgoingContent] object that we want to send over for this call.
 * @param onSuccess is a callback that will be called if we successfully get a 2XX response to this request.
 * @param onFailure is a callback that will be called if we are unable to successfully finish this request
 */
@Suppress("ReturnCount", "ComplexMethod", "NestedBlockDepth")
internal suspend inline fun <reified T : Any> HttpClient.doAuthCall(httpMethod: HttpMethod, url: String,
                                                                     outgoingContent: OutgoingContent,
                                                                     noinline onSuccess: (T) -> Unit,
                                                                     noinline onFailure: (Exception) -> Unit)
{
    // Stays null unless the locked block produces a usable Bearer token, and a null value sends
    // the call to the no-header branches at the end.
    var authHeaders : Map<String, String>? = null
    val localTokenMutex = refreshTokenMutex
    // With no mutex no token is read at all, so the call goes straight to the offline, locked or
    // restart handling.
    if (localTokenMutex != null) {
        // Holding the lock makes concurrent calls check and refresh the token one at a time.
        localTokenMutex.withLock {
            val tempApiAuthToken = apiAuthToken
            var expiredApi = false
            var expires: DateTime? = null
            if (tempApiAuthToken != null) {
                expires = getDate(tempApiAuthToken, parser)
            }
            if (tempApiAuthToken != null && tempApiAuthToken.isNotBlank()) {
                // A non-blank token counts as expired when its date cannot be read or is not after
                // now; a null or blank token is never expired and yields no header.
                if (expires == null || !expires.isAfter(DateTime.now())) {
                    expiredApi = true
                }
            }
            // If the token has expired but no refresh token is stored, the else branch below still
            // sends the expired token as the header.
            if (expiredApi && safeStore["refresh_token"] != null) {
                try {
                    val refreshToken = safeStore["refresh_token"]
                    // A refresh token with no readable date falls back to epoch 0, a date already
                    // in the past, so no refresh is attempted.
                    val refExpire = refreshToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0)

                    // refresh only while the refresh token date, less one second, is still ahead
                    if (refExpire.minus(1000L).isAfterNow) {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        val res = execCall(HttpMethod.Post, refreshTokenUrl, null,
                            content = TextContent(parser.serialize(mapOf("refreshToken" to refreshToken)),
                                ContentType.Application.Json))
                        // Only a status below 300 yields new headers; a failed refresh or a caught
                        // exception leaves authHeaders null.
                        if (res.first < 300) {
                            val tokens = parser.deserialize(res.second, AuthTokens::class) as AuthTokens
                            tokens.token?.let { safeStore.save("auth_token", it) }
                            tokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                            authHeaders = mapOf("Authorization" to "Bearer ${tokens.token}")
                        }
                    } else {
                        HttpClient.logger.error("cannot refresh token.  refresh token present=${refreshToken != null}, refreshtoken date=$refExpire")
                    }
                } catch (e: Exception) {
                    HttpClient.logger.error(e.safeMessage, e)
                }
            } else if (tempApiAuthToken != null && tempApiAuthToken.isNotBlank()) {
                authHeaders = mapOf("Authorization" to "Bearer $tempApiAuthToken")
            }
        }
    }
    if (authHeaders != null) {
        try {
            val res = execCall(httpMethod, url,
                headers = authHeaders,
                content = outgoingContent)
            // onSuccess and onFailure both go to parseResponse, which runs off the main thread.
            if (res.first < 300) {
                coroutineScope.launch(Dispatchers.Default) {
                    parseResponse(res.second, T::class, url, onSuccess, onFailure)
                }
            } else if (res.first == 401 && !res.second.contains("Incorrect account email or password") &&
                !res.second.contains("email-validation-error") && !res.second.contains("otp-required")
                && !res.second.contains("otp-invalid")
            ) {
                // A 401 counts as a dead session only when the body has none of the login,
                // email-validation or OTP markers; a 401 with a marker reaches onFailure as an
                // ordinary network error.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                appController.invalidateAndRestart()
            } else if (res.first == 503 || res.first == 502) {
                HttpClient.logger.error("received ${res.first}, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, res.first, res.second)
                }
            }
        } catch (e: Exception) {
            // An exception whose message contains "423" is sent to onFailure on the current
            // coroutine, while every other exception is posted to Main.
            if (e.message?.contains("423") == true) {
                onFailure(Repository.NetworkError(423, e.message ?: ""))
            } else {
                coroutineScope.launch(Dispatchers.Main) { deliverException(onFailure, e) }
            }
        }
    } else if (repository.getBoolean("offline_mode") == true) {
        HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
        coroutineScope.launch(Dispatchers.Main) { deliverOffline(onFailure) }
    } else if (machine.isLocked) {
        HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
        coroutineScope.launch(Dispatchers.Main) { deliverLocked(onFailure) }
    } else {
        HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${!apiAuthToken.isNullOrBlank()}, refreshToken present: ${safeStore["refresh_token"] != null}", Throwable())
        appController.invalidateAndRestart()
    }
}
