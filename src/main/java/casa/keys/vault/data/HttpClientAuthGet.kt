/*
 * Sends a bearer-authenticated request and routes its outcome to success or failure callbacks. The
 * Authorization header is built under refreshTokenMutex: the stored API token is reused while
 * unexpired or when no refresh token exists. Otherwise the refresh token is posted to
 * refreshTokenUrl and the returned tokens are saved. Without a header the request is dropped:
 * offline mode and a locked machine report a NetworkError, and any other case restarts the app.
 * Successful responses are parsed on the Default dispatcher, and failures reach onFailure on Main,
 * except 502 and 503, which show a maintenance window, and a 401 without a login or OTP error,
 * which restarts the app.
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

/**
 * Bearer token authed call to connect to API
 */
internal suspend fun <T : Any, R : Any> HttpClient.doAuthGet(
        httpMethod: HttpMethod,
        url: String,
        outgoingContent: OutgoingContent,
        onSuccess: (T) -> Unit,
        onFailure: (R) -> Unit,
        respClazz: KClass<*>
) {
    // A null map means there is no usable header: no mutex, no API token or a blank one, an
    // expired refresh token, a non-2xx refresh reply, or an exception during refresh.
    val authMap: Map<String, String>? = authorizationMap()
    if (authMap == null) {
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                // Code 0 with an empty message marks a request that was never sent; the unchecked
                // cast relies on R accepting a NetworkError.
                onFailure(Repository.NetworkError(0, "") as R)
            }

            return
        } else if (machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) {
                onFailure(Repository.NetworkError(423, "Machine Locked") as R)
            }
            return
        } else {
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash", Throwable())
            appController.invalidateAndRestart()
            return
        }
    }
    try {
        val (respCode, respStr) = execCall(httpMethod, url, authMap, outgoingContent)

        // Any code below 300 counts as success; parsing runs off the main thread, and parse
        // failures are forwarded to onFailure.
        if (respCode < 300) {
            coroutineScope.launch(Dispatchers.Default) {
                parseResponse<T>(respStr, respClazz, url, onSuccess, { onFailure(it as R) })
            }
            return

        } else if (respCode != 401
                || respStr.contains("Incorrect account email or password")
                || respStr.contains("email-validation-error")
                || respStr.contains("otp-required")
                || respStr.contains("otp-invalid")) {
            // This branch handles every non-401 code, plus any 401 whose body names a login or OTP
            // error, so the caller can show that error; 502 and 503 never reach onFailure.
            if (respCode == 503 || respCode == 502) {
                HttpClient.logger.error("received $respCode, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    val err = Repository.NetworkError(respCode, respStr)
                    onFailure.invoke(err as R)
                }
            }
        } else {
            // a 401 that is not a login or OTP error means the session is no longer accepted
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            appController.invalidateAndRestart()
        }


    } catch (e: Exception) {
        // An exception whose message contains 423 is reported as code 423 on the current
        // coroutine, while other exceptions are posted to Main as code 0 with a safe message.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: "") as R)
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                val err = Repository.NetworkError(0, e.safeMessage)
                onFailure.invoke((err) as R)
            }
        }
    }
}

private suspend fun HttpClient.authorizationMap(): Map<String, String>? {
    // A missing mutex yields null, which doAuthGet treats like a missing token; holding the lock
    // makes concurrent callers check and refresh tokens one at a time.
    val mutex: Mutex = refreshTokenMutex ?: return null
    mutex.withLock {
        return refreshedAuthorizationMap()
    }
}

private suspend fun HttpClient.refreshedAuthorizationMap(): Map<String, String>? {
    val apiToken = apiAuthToken ?: return null
    val apiExpiryDate = getDate(apiToken, parser)

    if (apiToken.isBlank()) return null

    // A token whose expiry date cannot be read counts as expired.
    val validToken = apiExpiryDate?.isAfter(DateTime.now()) ?: false
    val hasRefreshToken = safeStore.get("refresh_token") != null

    // Without a stored refresh token, the current API token is sent as is, even when it is expired
    // or its expiry is unknown.
    if (validToken || !hasRefreshToken) {
        return mapOf("Authorization" to "Bearer $apiToken")
    }

    try {
        val refreshToken = safeStore.get("refresh_token")
        return refreshAuthorizationMap(refreshToken)
    } catch (e: Exception) {
        HttpClient.logger.error(e.safeMessage, e)
        return null
    }
}

private suspend fun HttpClient.refreshAuthorizationMap(refreshToken: String?): Map<String, String>? {
    // A null refresh token or an unreadable date falls back to the epoch, which always fails the
    // check below.
    val expiry = refreshToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
    // Refresh goes ahead only when the expiry less one second is still in the future.
    val refreshExpireSoon = expiry.minus(1000).isAfterNow

    if (!refreshExpireSoon) {
        HttpClient.logger.error("cannot refresh token.  refreshtoken date=$expiry")
        return null
    }

    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

    val map: Map<String, String?> = mapOf("refreshToken" to refreshToken)

    val refreshReq = TextContent(parser.serialize(map), ContentType.Application.Json)

    val (code, respStr) = execCall(HttpMethod.Post, refreshTokenUrl, null, refreshReq)

    // Each returned token is saved only when it is non-null, so a reply that lacks one keeps the
    // stored value.
    if (code < 300) {
        val tokens = parser.deserialize(respStr, AuthTokens::class) as AuthTokens
        if (tokens.token != null) {
            safeStore.save("auth_token", tokens.token)
        }
        if (tokens.refreshToken != null) {
            safeStore.save("refresh_token", tokens.refreshToken)
        }
        return mapOf("Authorization" to "Bearer ${tokens.token}")

    } else {
        return null
    }
}
