/*
 * Sends an authenticated HTTP request and routes the outcome to callbacks or app-wide actions.
 * resolveAuthHeaders runs under the refresh mutex and yields a Bearer header, refreshing an
 * expired token first when it can. A null result leads to offline, locked or restart handling.
 * With headers, the status picks parsing on the Default dispatcher, an app restart, the
 * maintenance window or an error callback. Most failure callbacks are launched on Main.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

@Suppress("UNCHECKED_CAST")
internal suspend fun HttpClient.doAuthPost(
    httpMethod: HttpMethod,
    url: String,
    outgoingContent: OutgoingContent,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    // A null mutex also yields null auth, so the request takes the no-header branch below.
    val auth = refreshTokenMutex?.withLock { resolveAuthHeaders() }

    if (auth == null) {
        when {
            // The offline flag is checked before the lock state, so offline mode wins when both
            // hold. Only a true value counts.
            this@doAuthPost.repository.getBoolean("offline_mode") == true -> {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                coroutineScope.launch(Dispatchers.Main) { notifyOffline(onFailure) }
                return
            }

            this@doAuthPost.machine.isLocked -> {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                coroutineScope.launch(Dispatchers.Main) { notifyLocked(onFailure) }
                return
            }

            else -> {
                HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${safeStore.get("refresh_token") != null}",
                    Throwable())
                // Neither callback runs on this path, and the request is abandoned.
                appController.invalidateAndRestart()
                return
            }
        }
    } else {
        try {
            val (respCode, respBody) = execCall(
                method = httpMethod,
                url = url,
                headers = auth,
                content = outgoingContent
            )

            // Any code below 300, including 1xx and 3xx, counts as success and is parsed.
            if (respCode < 300) {
                coroutineScope.launch(Dispatchers.Default) {
                    parseResponse(
                        respBody,
                        respClazz,
                        url,
                        onSuccess,
                        onFailure
                    )
                }

            } else if (respCode == 401 && !respBody.contains("Incorrect account email or password") && !respBody.contains("email-validation-error") && !respBody.contains("otp-required") && !respBody.contains("otp-invalid")) {
                // A 401 restarts only when the body carries none of the four login-error markers.
                // For example, a 401 whose body has otp-required falls through to the generic
                // error branch.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                appController.invalidateAndRestart()
            } else if (respCode == 503 || respCode == 502) {
                HttpClient.logger.error("received $respCode, show maintenance screen")
                this@doAuthPost.appController.showMaintenanceWindow()
            } else {
                // Covers every other status, such as 404 or a marked 401.
                coroutineScope.launch(Dispatchers.Main) { deliverNetworkError(onFailure, respCode, respBody) }
            }
        } catch (ex: Exception) {
            // An exception whose message mentions 423 becomes a NetworkError with code 423. It is
            // delivered directly on the current coroutine rather than launched on Main.
            if (ex.message?.contains("423") == true) {
                onFailure(Repository.NetworkError(423, ex.message ?: ""))
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    notifyException(onFailure, ex)
                }
            }
        }
    }
}

/**
 * Returns the Authorization header map, or null when no usable token exists or a refresh attempt
 * fails.
 */
private suspend fun HttpClient.resolveAuthHeaders(): Map<String, String>? {
    val apiToken = apiAuthToken
    val apiTokenDate = apiToken?.let { getDate(it, parser) }
    if (apiToken == null || apiToken.isBlank()) return null
    // A token whose date cannot be read is treated as expired.
    if (apiTokenDate == null || !apiTokenDate.isAfter(DateTime.now())) {
        if (safeStore.get("refresh_token") != null) {
            return try {
                val refToken = safeStore.get("refresh_token")
                val refTokenDate = refToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
                // Refresh happens only when the stored date, moved 1000 ms earlier, is still
                // ahead. A missing date counts as epoch 0, so it does not pass.
                if (refTokenDate.minus(1000).isAfterNow) {
                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                    val refreshTokenResult =
                        execCall(
                            method = HttpMethod.Post,
                            url = refreshTokenUrl,
                            headers = null,
                            content = TextContent(
                                parser.serialize(
                                    mapOf("refreshToken" to refToken)
                                ), ContentType.Application.Json
                            )
                        )
                    // Any status of 300 or more from the refresh endpoint gives null and leaves
                    // the stored tokens unchanged.
                    if (refreshTokenResult.first >= 300) {
                        null
                    } else {
                        val authTokens = parser.deserialize(refreshTokenResult.second, AuthTokens::class) as AuthTokens
                        // Each returned token is saved only when non-null, so a missing refresh
                        // token keeps the previous one.
                        authTokens.token?.let { safeStore.save("auth_token", it) }
                        authTokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                        mapOf(HttpHeaders.Authorization to "Bearer ${authTokens.token}")
                    }
                } else {
                    HttpClient.logger.error("cannot refresh token.  refresh token present=${refToken != null}, refreshtoken date=$refTokenDate")
                    null
                }
            } catch (ex: Exception) {
                // Errors thrown during the refresh are logged and yield null.
                HttpClient.logger.error(ex.safeMessage, ex)
                null
            }
        }
    }
    // Reached with a still-valid token. It is also reached with an expired one when no refresh
    // token is stored, so the existing token is sent as is.
    return mapOf(HttpHeaders.Authorization to "Bearer $apiToken")
}
