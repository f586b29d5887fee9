/*
 * Sends an authenticated HTTP request and routes its outcome to caller callbacks. authCall first
 * gets a Bearer header from authorizationMap, which runs under refreshTokenMutex and, when the API
 * token's expiry is missing or past, swaps the stored refresh token for new tokens saved in
 * safeStore. With a header, the status code picks parsing, restart, maintenance screen or
 * onFailure; without one, offline mode, device lock or a full restart decides.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import java.net.UnknownHostException
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime

/**
 * A null mutex yields null, which authCall treats as having no API key; otherwise only one caller
 * at a time runs the expiry check and refresh.
 */
private suspend fun HttpClient.authorizationMap(): Map<String, String>? {
    val muted = refreshTokenMutex
    if (muted != null) {
        muted.lock()
        try {
            return refreshedAuthorization()
        } finally {
            muted.unlock()
        }
    } else {
        return null
    }
}

private suspend fun HttpClient.refreshedAuthorization(): Map<String, String>? {
    val currentToken = apiAuthToken ?: return null
    val expiration = getDate(currentToken, parser)

    if (currentToken.isBlank()) {
        return null
    }

    // A missing expiry counts as expired, as does one at or before now: null?.isAfter gives null,
    // and null != true is true.
    val reallyIsExpired = expiration?.isAfter(DateTime.now()) != true

    if (reallyIsExpired) {
        // Without a stored refresh token, the expired token is still sent by the final return.
        if (safeStore.get("refresh_token") != null) {
            // A failure while refreshing is logged and the expired token is sent, so the server's
            // answer (or the lost connection) decides what happens.
            try {
                val refreshTokenStr = safeStore.get("refresh_token")
                // A refresh token with no readable date falls back to epoch 0, so the next check
                // rejects it.
                val refreshTokenExpiration = refreshTokenStr?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)

                // Subtracting 1000 ms also rejects a token expiring within a second, e.g. one due
                // in 500 ms becomes 500 ms in the past.
                if (refreshTokenExpiration.minus(1000L).isBeforeNow()) {
                    HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenExpiration")
                    return null
                }

                HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                val payload = TextContent(
                    parser.serialize(mapOf("refreshToken" to refreshTokenStr)),
                    contentType = ContentType.Application.Json,
                )
                // The header map is null here; the refresh token travels only in the JSON body.
                val (code, json) = execCall(HttpMethod.Post, refreshTokenUrl, null, payload)

                if (code < 300) {
                    val authTokens = parser.deserialize(json, AuthTokens::class) as AuthTokens

                    authTokens.token?.let { safeStore.save("auth_token", it) }
                    authTokens.refreshToken?.let { safeStore.save("refresh_token", it) }

                    return mapOf("Authorization" to "Bearer ${authTokens.token}")
                }
                // A failed refresh status yields null, so authCall falls through to its offline,
                // locked or restart handling.
                return null
            } catch (error: Exception) {
                HttpClient.logger.error(error.safeMessage, error)
                return mapOf("Authorization" to "Bearer $currentToken")
            }
        }
    }
    return mapOf("Authorization" to "Bearer $currentToken")
}

suspend fun HttpClient.authCall(
    method: HttpMethod,
    url: String,
    content: OutgoingContent,
    onSuccess: (Any?) -> Unit,
    onFailure: (failure: Throwable) -> Unit,
    respClazz: KClass<*>,
) {
    val auth = authorizationMap()
    if (auth != null) {
        try {
            val (code, json) = execCall(method, url, auth, content)
            // Any status below 300 is success; parseResponse gets the body and both callbacks on
            // Dispatchers.Default.
            if (code < 300) {
                coroutineScope.launch(Dispatchers.Default) {
                    parseResponse(json, respClazz, url, onSuccess, onFailure)
                }
            } else {
                // A 401 carrying one of these login or OTP markers is an ordinary failure; any
                // other 401 means the JWT was rejected, so state is reset and neither callback
                // runs.
                if (
                    code == 401 &&
                    !json.contains("Incorrect account email or password") &&
                    !json.contains("email-validation-error") &&
                    !json.contains("otp-required") &&
                    !json.contains("otp-invalid")
                ) {
                    HttpClient.logger.error("jwt expired or invalid, restarting app")
                    appController.invalidateAndRestart()
                    return
                }
                // Gateway errors 502 and 503 show the maintenance window instead of reaching
                // onFailure.
                if (code == 503 || code == 502) {
                    HttpClient.logger.error("received $code, show maintenance screen")
                    appController.showMaintenanceWindow()
                    return
                }
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, code, json)
                }
            }
        } catch (expt: Exception) {
            expt.message?.let {
                // A 423 found in the exception message reaches onFailure as NetworkError(423).
                if (it.contains("423")) {
                    coroutineScope.launch(Dispatchers.Main) { onFailure(Repository.NetworkError(423, expt.message ?: "")) }
                    return
                }
            }
            coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, expt)
            }
        }
    } else if (repository.getBoolean("offline_mode") == true) {
        HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")

        coroutineScope.launch(Dispatchers.Main) {
            onFailure(UnknownHostException("offline mode == true"))
        }
    } else if (machine.isLocked) {
        HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")

        coroutineScope.launch(Dispatchers.Main) {
            onFailure(UnknownHostException("device is locked"))
        }
    } else {
        HttpClient.logger.error(
            "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${safeStore.get("refresh_token") != null}",
            Throwable(),
        )
        appController.invalidateAndRestart()
    }
}
