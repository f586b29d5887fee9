/*
 * Performs an authenticated HTTP request and reports the outcome through the given callbacks.
 * First it builds an Authorization header under refreshTokenMutex, renewing the API token with the
 * stored refresh token when the API token's date is not in the future. If no header can be built,
 * the result depends on offline mode or the device lock; otherwise the session is invalidated.
 * Successful bodies are deserialized on the Default dispatcher and delivered on Main. A 401 that
 * is not a login-type error, or a 502/503, triggers an app-wide action instead of onFailure.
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

suspend fun HttpClient.authGetTransaction(
    method: HttpMethod,
    url: String,
    content: OutgoingContent?,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    // The lock keeps concurrent calls from each starting their own refresh. A null mutex also
    // yields null and so takes the no-key path below.
    val authMap = refreshTokenMutex?.withLock { authMapWithRefresh() }

    if (authMap == null) {
        // Offline mode and a locked device both fail only this request, so an unreadable token
        // does not log the user out.
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) { onFailure(IllegalStateException("offline mode")) }
        } else if (machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) { onFailure(IllegalStateException("device is locked")) }
        } else {
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${apiAuthToken?.let { "[redacted]" }}, refreshToken: ${safeStore.get("refresh_token")?.let { "[redacted]" }}", Throwable())
            appController.invalidateAndRestart()
        }
        return
    }

    try {
        // Any status below 300 counts as success.
        execCall(method, url, authMap, content).let { (status, resp) ->
            if (status < 300) {
                // parse off the main thread, deliver the result on it
                coroutineScope.launch(Dispatchers.Default) {
                    try {
                        // A deserialization error goes to onFailure on Main instead of escaping
                        // the Default coroutine.
                        val respObj = parser.deserialize(resp, respClazz)
                        launch(Dispatchers.Main) { onSuccess(respObj as Any) }
                    } catch (e: Exception) {
                        launch(Dispatchers.Main) { onFailure(e) }
                    }
                }
                // Without this return the when below would run, reach its else branch and also
                // call onFailure.
                return
            }
            when {
                // A 401 whose body names a credential, email-validation or OTP problem falls
                // through to onFailure. Any other 401 is treated as an invalid session.
                status == 401 &&
                        !(resp.contains("Incorrect account email or password") ||
                                resp.contains("email-validation-error") ||
                                resp.contains("otp-required") ||
                                resp.contains("otp-invalid")) -> {
                    HttpClient.logger.error("jwt expired or invalid, restarting app")
                    appController.invalidateAndRestart()
                }
                status == 503 || status == 502 -> {
                    HttpClient.logger.error("received $status, show maintenance screen")
                    appController.showMaintenanceWindow()
                }
                else -> {
                    coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(status, resp))
                    }
                }
            }
        }
    } catch (e: Exception) {
        // An exception whose message contains "423" is reported as a NetworkError with status 423.
        if (e.message?.contains("423") == true) {
            onFailure(
                Repository.NetworkError(423, e.message ?: "")
            )
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}

private suspend fun HttpClient.authMapWithRefresh(): Map<String, String>? {
    val apiToken = apiAuthToken
    // An unreadable date gives null, which is never after now, so the refresh path is taken
    // whenever a refresh token exists.
    val apiTokenDate = apiToken?.let { getDate(it, parser) }
    return when {
        apiToken.isNullOrBlank() -> null
        // With no refresh token the current token is sent as is, even if its date has passed.
        apiTokenDate?.isAfterNow == true || safeStore.get("refresh_token") == null -> {
            mapOf("Authorization" to "Bearer $apiToken")
        }
        else -> {
            // Any refresh error becomes null, sending the caller into its no-key handling.
            try {
                refreshedAuthMap()
            } catch (e: Exception) {
                HttpClient.logger.error(e.safeMessage, e)
                null
            }
        }
    }
}

private suspend fun HttpClient.refreshedAuthMap(): Map<String, String>? {
    val refreshToken = safeStore.get("refresh_token")
    // A missing token or unreadable date falls back to epoch, which always fails the check below.
    val refreshTokenDate = refreshToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
    return when {
        // This needs more than one second of refresh-token validity: a token expiring 500 ms from
        // now gives a time 500 ms in the past, so no refresh is tried.
        refreshTokenDate.minus(1000).isAfterNow -> {
            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
            execCall(
                HttpMethod.Post,
                refreshTokenUrl,
                null,
                TextContent(
                    text = parser.serialize(mapOf("refreshToken" to refreshToken)),
                    contentType = ContentType.Application.Json
                )
            ).let { (status, resp) ->
                when {
                    status < 300 -> {
                        val authTokens = parser.deserialize(resp, AuthTokens::class) as AuthTokens
                        // Each new token is saved only if present, so a response without a refresh
                        // token keeps the old one.
                        authTokens.token?.let { safeStore.save("auth_token", it) }
                        authTokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                        mapOf("Authorization" to "Bearer ${authTokens.token}")
                    }
                    else -> {
                        // A rejected refresh gives no header, so the caller takes the no-key path.
                        null
                    }
                }
            }
        }
        else -> {
            HttpClient.logger.error("cannot refresh token.  refresh token str=${refreshToken?.let { "[redacted]" }}, refreshtoken date=$refreshTokenDate")
            null
        }
    }
}
