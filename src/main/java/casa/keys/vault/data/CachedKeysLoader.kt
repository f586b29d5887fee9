/*
 * Loads a list of Key objects for one URL, either from the repository cache or from an
 * authenticated GET, and optionally stores the fetched result with a TTL. invoke chooses between
 * the cache and the network. authCall runs the request on the client's own coroutine scope after
 * authHeaders builds a bearer header while holding the client's refresh mutex. authHeaders calls
 * refreshAuthHeaders when the api token's date has passed. Outcomes reach the onSuccess or
 * onFailure callbacks on the Main dispatcher, but some failures invalidate and restart the app or
 * show the maintenance window instead.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.Key
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import kotlin.reflect.KClass

/**
 * writeCacheOnly skips reading the cache but still lets a fetched result be stored. A null
 * cacheTTL means a fetched result is passed straight to onSuccess and not stored.
 */
internal class CachedKeysLoader(
    private val writeCacheOnly: Boolean,
    private val repository: ProductionRepository,
    private val url: String,
    private val onSuccess: (Any) -> Unit,
    private val onFailure: (Repository.NetworkError) -> Unit,
    private val cacheTTL: Long?,
) {
    /**
     * The third cache.get argument is true exactly when the repository reports no network
     * connection. A null lookup result counts as a cache miss.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        var cachedKeys: List<Key>? = null
        if (!writeCacheOnly) {
            cachedKeys =
                (repository.cache.get(url, Key::class, !repository.hasNetworkConnection) as List<Key>?)
        }

        // The catch only sees exceptions thrown while launching the delivery coroutine, not ones
        // raised inside it. In that case the keys are fetched from the network.
        if (cachedKeys != null) {
            try {
                ProductionRepository.logger.debug("cache hit: $url")
                scope.launch(Dispatchers.Main) { DeliverCachedSuccess(onSuccess, cachedKeys)() }
            } catch (e: Exception) {
                ProductionRepository.logger.error(e.message, e)
                authCall(repository.httpClient, HttpMethod.Get, url, null, onSuccess, onFailure, Key::class)
            }
        } else {
            // When offline mode is on and the cache misses, neither callback is invoked, so the
            // caller gets no result at all.
            if (!repository.isOfflineMode()) {
                ProductionRepository.logger.debug("cache miss: $url")
                // With a TTL, CacheSavingCallback wraps onSuccess so the response can be stored
                // under this url before reaching the caller.
                authCall(
                    repository.httpClient,
                    HttpMethod.Get,
                    url,
                    null,
                    if (cacheTTL != null) CacheSavingCallback(
                        repository,
                        url,
                        cacheTTL,
                        onSuccess
                    ) else onSuccess,
                    onFailure,
                    Key::class
                )
            } else {
                ProductionRepository.logger.warn("cache miss and offline: $url")
            }
        }
    }

    /** Performs an authenticated call on the client's scope, refreshing the api token first if needed. */
    private fun authCall(
        client: HttpClient,
        method: HttpMethod,
        url: String,
        content: OutgoingContent?,
        onSuccess: (Any) -> Unit,
        onFailure: (Repository.NetworkError) -> Unit,
        respClazz: KClass<*>,
    ) {
        // The request runs in the client's scope rather than the scope passed to invoke, so
        // cancelling that scope does not stop it.
        client.coroutineScope.launch(Dispatchers.IO) {
            val headers = authHeaders(client)
            // A null header is handled in order. Offline mode and a locked device each report a
            // 401 NetworkError. Only when neither applies is the app invalidated and restarted,
            // and onFailure is never called on that path.
            if (headers == null) {
                if (client.repository.getBoolean("offline_mode") == true) {
                    HttpClient.logger.warn(
                        "there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure"
                    )
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(401, "no api key"))
                    }
                    return@launch
                }
                if (client.machine.isLocked) {
                    HttpClient.logger.warn(
                        "there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out."
                    )
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(401, "no api key"))
                    }
                    return@launch
                }
                HttpClient.logger.error(
                    "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: "
                            + (client.apiAuthToken != null) + ", refreshToken present: "
                            + (client.safeStore.get("refresh_token") != null),
                    Throwable()
                )
                client.appController.invalidateAndRestart()
                return@launch
            }

            try {
                val (code, body) = client.execCall(method, url, headers, content)
                // Any code below 300 counts as success. The body is parsed on Default and the
                // callback runs on Main. A null parse result is reported as a failure carrying the
                // original code and body.
                if (code < 300) {
                    withContext(Dispatchers.Default) {
                        val result = client.parser.deserialize(body, respClazz)
                        withContext(Dispatchers.Main) {
                            if (result != null) onSuccess(result) else onFailure(Repository.NetworkError(code, body))
                        }
                    }
                    return@launch
                }
                // a 401 caused by bad credentials or otp is reported to the caller, any other 401 means the session is gone
                if (code == 401
                    && !body.contains("Incorrect account email or password")
                    && !body.contains("email-validation-error")
                    && !body.contains("otp-required")
                    && !body.contains("otp-invalid")
                ) {
                    HttpClient.logger.error("jwt expired or invalid, restarting app")
                    client.appController.invalidateAndRestart()
                    return@launch
                }
                // For 502 and 503 the maintenance window is shown and onFailure is not called.
                if (code == 503 || code == 502) {
                    HttpClient.logger.error("received $code, show maintenance screen")
                    client.appController.showMaintenanceWindow()
                } else {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(code, body))
                    }
                }
            } catch (e: Exception) {
                // Exceptions whose message contains "423" keep that code. Every other exception is
                // reported with code 0 and its safeMessage.
                if (e.message?.contains("423") == true) {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(423, e.message ?: ""))
                    }
                } else {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(0, e.safeMessage))
                    }
                }
            }
        }
    }

    /** Returns the authorization header, or null when there is no usable api token. */
    private suspend fun authHeaders(client: HttpClient): Map<String, String>? {
        // Without a mutex the result is null, which authCall treats as a missing api key.
        val mutex = client.refreshTokenMutex ?: return null
        mutex.lock()
        try {
            val apiAuthToken = client.apiAuthToken
            // An unparseable token date leaves tokenDate null, so the token counts as expired.
            val tokenDate = apiAuthToken?.let { getDate(it, client.parser) }
            if (apiAuthToken == null || apiAuthToken.isBlank()) return null
            val tokenValid = tokenDate != null && tokenDate.isAfter(DateTime.now())
            // An expired token with no stored refresh token is still sent as is. If the refresh
            // throws, null is returned and authCall takes its no-key path.
            if (!tokenValid && client.safeStore.get("refresh_token") != null) {
                return try {
                    refreshAuthHeaders(client)
                } catch (e: Exception) {
                    HttpClient.logger.error(e.safeMessage, e)
                    null
                }
            }
            return mapOf("Authorization" to "Bearer $apiAuthToken")
        } finally {
            // Unlocking in finally releases the mutex on every early return and on exceptions
            // thrown during the refresh.
            mutex.unlock()
        }
    }

    private suspend fun refreshAuthHeaders(client: HttpClient): Map<String, String>? {
        val refreshToken = client.safeStore.get("refresh_token")
        val refreshTokenDate = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
        // A missing or unparseable refresh token date falls back to epoch 0. The refresh request
        // is only sent when that date minus one second is still in the future.
        if (refreshTokenDate.minus(1000L).isBeforeNow) {
            // For example, a refresh token dated half a second from now is 0.5 s in the past after
            // subtracting one second. No refresh is attempted and the caller gets null.
            HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
            return null
        }
        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
        // The refresh request carries no auth header. Its JSON body holds only the stored refresh
        // token.
        val (code, body) = client.execCall(
            HttpMethod.Post,
            client.refreshTokenUrl,
            null,
            TextContent(client.parser.serialize(mapOf("refreshToken" to refreshToken)), ContentType.Application.Json)
        )
        if (code >= 300) return null
        // A failed cast or parse throws here. authHeaders catches it and returns null.
        val tokens = client.parser.deserialize(body, AuthTokens::class) as AuthTokens
        // Each new token is saved only when the response contains it. A missing value leaves the
        // stored one unchanged.
        tokens.token?.let { client.safeStore.save("auth_token", it) }
        tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
        return mapOf("Authorization" to "Bearer ${tokens.token}")
    }
}
