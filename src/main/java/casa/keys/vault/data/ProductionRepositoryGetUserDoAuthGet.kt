/*
 * Runs one authenticated HTTP call and routes its outcome to the caller's onSuccess or onFailure
 * callbacks. run first gets an Authorization header from authMap, which checks the stored API
 * token and refreshes it while holding client.refreshTokenMutex, so concurrent calls cannot
 * refresh at the same time. The status code then picks a path: below 300 goes to the parse step on
 * Dispatchers.Default, and client errors become NetworkError on Main. A 502 or 503 shows the
 * maintenance window, while a missing token or an unrecognised 401 calls invalidateAndRestart.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.safeMessage
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

/**
 * Holds one request and its callbacks; respClazz is passed on to the parse step, which saves the
 * body only when it is non-null.
 */
class ProductionRepositoryGetUserDoAuthGet(
    private val client: HttpClient,
    private val method: HttpMethod,
    private val url: String,
    private val content: OutgoingContent?,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val respClazz: KClass<*>?
) {

    /**
     * With no header map there are three outcomes, checked in order: offline mode, locked device,
     * then a full restart. So offline or locked states report a failure instead of logging the
     * user out.
     */
    suspend fun run() {
        val authMap = authMap()
        if (authMap == null) {
            // The comparison with true means a null setting counts the same as false, so the call
            // is not treated as offline.
            if (client.repository.getBoolean("offline_mode") == true) {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
                return
            }
            if (client.machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
                return
            }
            // Throwable() adds a stack trace to the log; only whether each token exists is logged,
            // never its value.
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}", Throwable())
            client.appController.invalidateAndRestart()
            return
        }
        try {
            val (respCode, response) = client.execCall(
                method = method,
                url = url,
                headers = authMap,
                content = content
            )
            // For example, 200 goes to parse, 401 with "otp-required" goes to onFailure, 401 with
            // any other body restarts the app, 502 shows maintenance, and 404 goes to onFailure.
            when {
                respCode < 300 -> {
                    // The parse is launched without waiting for it, so run returns before
                    // onSuccess fires.
                    client.coroutineScope.launch(Dispatchers.Default) {
                        ProductionRepositoryGetUserDoAuthGetParse(
                            client,
                            response,
                            respClazz,
                            url,
                            onSuccess,
                            onFailure
                        ).run()
                    }
                }
                respCode == 401 -> {
                    // these bodies are ordinary auth failures; any other 401 means the session is no longer valid
                    val ok = response.contains("Incorrect account email or password") ||
                            response.contains("email-validation-error") ||
                            response.contains("otp-required") ||
                            response.contains("otp-invalid")
                    if (ok) {
                        client.coroutineScope.launch(Dispatchers.Main) {
                            ProductionRepositoryGetUserDoAuthGetNetworkError(
                                onFailure,
                                respCode,
                                response
                            ).run()
                        }
                    } else {
                        HttpClient.logger.error("jwt expired or invalid, restarting app")
                        client.appController.invalidateAndRestart()
                        return
                    }
                }
                // onFailure is not called on this path; the maintenance window is the only result.
                respCode == 503 || respCode == 502 -> {
                    HttpClient.logger.error("received $respCode, show maintenance screen")
                    client.appController.showMaintenanceWindow()
                }
                else -> {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        ProductionRepositoryGetUserDoAuthGetNetworkError(
                            onFailure,
                            respCode,
                            response
                        ).run()
                    }
                }
            }
        } catch (e: Exception) {
            // This branch calls onFailure directly on the current coroutine, not on Main like the
            // other failure paths.
            if (e.message?.contains("423") == true) {
                onFailure(Repository.NetworkError(423, e.message.orEmpty()))
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, e)
                }
            }
        }
    }

    /**
     * Without a mutex there is no header, and run treats that like a missing token. The return
     * inside withLock leaves authMap with lockedAuthMap's result.
     */
    private suspend fun authMap(): Map<String, String>? {
        client.refreshTokenMutex?.let {
            it.withLock {
                return lockedAuthMap()
            }
        } ?: return null
    }

    private suspend fun lockedAuthMap(): Map<String, String>? {
        val apiAuthToken = client.apiAuthToken ?: return null
        val expiresAt = getDate(apiAuthToken, client.parser)
        val apiTokenBlank = apiAuthToken.isBlank()
        if (apiTokenBlank) {
            return null
        }
        // A token with no readable expiry counts as expired. If expiresAt is 10:00 and now is
        // 10:00, isAfter is false, so the token is expired.
        val expired = expiresAt == null || !expiresAt.isAfter(DateTime.now())
        if (expired) {
            client.safeStore.get("refresh_token")?.let {
                return refreshAuthMap()
            }
        }
        // When the token is expired but no refresh token is stored, the old token is still sent.
        return mapOf("Authorization" to "Bearer $apiAuthToken")
    }

    /**
     * Returns null on any failure: an expired refresh token, a status of 300 or more, or an
     * exception. The caller then takes run's missing-token path.
     */
    private suspend fun refreshAuthMap(): Map<String, String>? {
        try {
            val refreshTokenStr = client.safeStore.get("refresh_token")
            // A missing refresh token, or one whose expiry cannot be read, falls back to
            // DateTime(0), so it always counts as expired.
            val expiresAt = refreshTokenStr?.let { getDateAndUserId(it) }?.first ?: DateTime(0)
            // Allows a one-second margin. An expiry of 12:00:00.500 checked at 12:00:00 becomes
            // 11:59:59.500, which is before now, so the token counts as expired.
            val refreshTokenExpired = expiresAt.minus(1000).isBeforeNow
            if (refreshTokenExpired) {
                HttpClient.logger.error("cannot refresh token.  refreshtoken date=$expiresAt")
                return null
            }
            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
            // The refresh request carries no auth headers; its JSON body has the form
            // {"refreshToken": <stored token>}.
            val (respCode, data) = client.execCall(
                method = HttpMethod.Post,
                url = client.refreshTokenUrl,
                headers = null,
                content = TextContent(
                    text = client.parser.serialize(mapOf("refreshToken" to refreshTokenStr)),
                    contentType = ContentType.Application.Json
                )
            )
            if (respCode >= 300) {
                return null
            }
            val newTokens = client.parser.deserialize(data, AuthTokens::class) as AuthTokens
            // Only non-null fields are saved, and the returned header uses the new token.
            newTokens.token?.let { client.safeStore.save("auth_token", it) }
            newTokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
            return mapOf("Authorization" to "Bearer ${newTokens.token}")
        } catch (e: Exception) {
            HttpClient.logger.error(e.safeMessage, e)
            return null
        }
    }
}
