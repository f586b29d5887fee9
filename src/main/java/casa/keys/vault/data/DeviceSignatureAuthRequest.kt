/*
 * Performs one authenticated HTTP call and routes the outcome to the caller's success or failure
 * callback. run first gets a bearer header while holding the client's refresh mutex, so only one
 * request at a time can refresh. refreshedHeader reuses an unexpired access token; otherwise it
 * calls refreshToken, which posts the stored refresh token and saves the returned tokens. Without
 * a header, run either fails fast (offline or locked device) or resets the app. With a header, it
 * sends the request and acts on the status code: parse on success, restart on a plain 401, show
 * the maintenance screen on 502/503, and otherwise report an error.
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
import kotlin.reflect.KClass

/**
 * respClazz is the type a successful body is parsed into; onSuccess and onFailure are usually
 * posted on the client's coroutine scope rather than called from run directly.
 */
class DeviceSignatureAuthRequest(
    private val client: HttpClient,
    private val method: HttpMethod,
    private val url: String,
    private val content: OutgoingContent? = null,
    private val onSuccess: (Any) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val respClazz: KClass<*>
) {

    suspend fun run() {
        val headers = authorizationHeader()

        // A null header means no usable token: the access token is blank, a refresh failed or
        // threw, or the client has no refresh mutex.
        if (headers == null) {
            val offlineMode = client.repository.getBoolean("offline_mode")
            if (offlineMode == true) {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    notifyOffline(onFailure)
                }
                return
            } else if (client.machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    notifyLocked(onFailure)
                }
                return
            }

            // When the client is neither offline nor locked, the session is treated as gone and
            // app state is reset; no callback fires on this path.
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken set: ${client.apiAuthToken != null}, refreshToken set: ${client.safeStore.get("refresh_token") != null}", Throwable())
            client.appController.invalidateAndRestart()
            return
        }
        try {
            val (code, body) = client.execCall(method, url, headers, content)
            // Any status below 300 counts as success, and parsing into respClazz runs on the
            // Default dispatcher.
            if(code < 300) {
                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(body, respClazz, url, onSuccess, onFailure)
                }
            }
            else if (code == 401 && !body.contains("Incorrect account email or password")
                && !body.contains("email-validation-error")
                && !body.contains("otp-required")
                && !body.contains("otp-invalid")) {
                // A 401 whose body has none of the login or OTP markers is read as a bad token;
                // for example, a 401 containing "otp-required" skips this branch and reaches the
                // error callback below.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
            }
            else if (code == 503 || code == 502) {
                HttpClient.logger.error("received $code, show maintenance screen")
                client.appController.showMaintenanceWindow()
            }
            else {
                // Every other status, including any 401 that carries one of the markers, goes to
                // onFailure with its code and body.
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, code, body)
                }
            }

        } catch (e: Exception) {
                // Exceptions whose message mentions 423 become a NetworkError with code 423 and
                // are reported on the current coroutine; all others are delivered on Main.
                if (e.message != null && e.message!!.contains("423")) {
                    onFailure(Repository.NetworkError(423, e.message?: ""))
                } else {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        deliverException(onFailure, e)
                    }
                }

        }
    }

    private suspend fun authorizationHeader(): Map<String, String>? {
        // If the client has no refresh mutex, the ?. call yields null, which run handles like a
        // missing token.
        return client.refreshTokenMutex?.withLock { refreshedHeader() }
    }

    private suspend fun refreshedHeader():Map<String, String>?
    {
        val tokenStr = client.apiAuthToken
        val apiTokenDate = tokenStr?.let { getDate(it, client.parser) }
        // A missing or blank access token returns null before any refresh is tried.
        if (tokenStr?.isNotBlank() != true) {
            return null
        }
        // An unparsable date leaves apiTokenDate null, which falls through to the same path as an
        // expired token.
        if (apiTokenDate?.isAfter(DateTime.now()) == true) {
            return bearer(tokenStr)
        } else {
            val refreshTokenStr = client.safeStore.get("refresh_token")
            if (refreshTokenStr != null) {
                return try {
                    // A null result and an exception both end as null, so run falls back to its
                    // no-header handling.
                    val result = refreshToken()
                    if (result == null) {
                        null
                    } else {
                        return result
                    }
                } catch (e: Exception) {
                    HttpClient.logger.error(e.safeMessage, e)
                    null
                }
            } else {
                // With no refresh token stored, the expired access token is still sent, and a
                // resulting 401 is handled by run.
                return bearer(tokenStr)
            }
        }
    }

    private suspend fun refreshToken():Map<String, String>? {
        val refreshTokenStr = client.safeStore.get("refresh_token")
        // Refresh goes ahead only while the parsed date minus one second is still ahead. The
        // epoch fallback for a missing or unparsable date always fails this check.
        val refreshTokenDate = refreshTokenStr?.let { getDateAndUserId(refreshTokenStr)?.first } ?: DateTime(0)
        val isRefreshTokenValid = refreshTokenDate.minus(1000).isAfterNow
        if (!isRefreshTokenValid) {
            HttpClient.logger.error("cannot refresh token.  refresh token set=${refreshTokenStr != null}, refreshtoken date=${refreshTokenDate}")
            return null
        }
        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

        // The refresh call sends no Authorization header; its body is JSON of the form
        // {"refreshToken": <stored value>}.
        val (code, body) = client.execCall(
            HttpMethod.Post, client.refreshTokenUrl, null, TextContent(
                client.parser.serialize(mapOf("refreshToken" to refreshTokenStr)),
                ContentType.Application.Json, null)
        )
        if (code < 300) {
            // update the store
            val tokens = client.parser.deserialize(body, AuthTokens::class) as AuthTokens
            // Only fields present in the response overwrite the stored tokens, so a reply without
            // a new refresh token keeps the old one.
            tokens.token?.let { client.safeStore.save("auth_token", it) }
            tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
            return bearer(tokens.token)
        } else {
            return null
        }
    }

    private fun bearer(str:String?) = mapOf("Authorization" to "Bearer ${str}")
}
