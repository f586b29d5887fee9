/*
 * Loads a wallet balance for a URL, serving it from the repository cache when possible and
 * otherwise fetching it with an authenticated GET. The loader takes one of three paths: a cache
 * hit delivered on the Main dispatcher, an offline cache miss that reports failure, or a network
 * call whose result may be saved to the cache with a TTL. The authenticated call runs on the IO
 * dispatcher and first obtains Authorization headers under a mutex. When the access token's date
 * has passed, it refreshes that token through the refresh token. The response code then decides
 * between parsing, restarting the app, showing a maintenance screen or calling onError.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.WalletBalance
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import kotlin.reflect.KClass

/**
 * Callbacks are never run inline here: cache hits and offline misses are delivered by coroutines
 * launched on Main in the receiver scope, and network results are delivered by authCall's own
 * launches.
 */
internal suspend fun CoroutineScope.loadWalletAccountBalance(
    repository: ProductionRepository,
    writeCacheOnly: Boolean,
    url: String,
    onSuccess: (WalletBalance) -> Unit,
    onFailure: (Exception) -> Unit,
    cacheTTL: Long?
) {
    // writeCacheOnly skips the cache read and forces a network fetch; the third argument to
    // cache.get is true exactly when the repository reports no network connection.
    val cachedBalance = if (writeCacheOnly) null else repository.cache.get(
        url, WalletBalance::class, !repository.hasNetworkConnection
    ) as WalletBalance?
    when {
        cachedBalance != null -> {
            try {
                ProductionRepository.logger.debug("cache hit: $url")
                // The try covers only the launch call itself; if launching throws, the balance is
                // fetched over the network instead, and that result is not saved to the cache.
                launch(
                    Dispatchers.Main
                ) {
                    onSuccess(cachedBalance)
                }
            } catch (e: Exception) {
                ProductionRepository.logger.error(e.message, e)
                repository.httpClient.authCall(
                    method = HttpMethod.Get,
                    pathOrUrl = url,
                    content = null,
                    onSuccess = onSuccess,
                    onError = onFailure,
                    clazz = WalletBalance::class
                )
            }
        }
        // On this path onFailure is invoked.
        repository.isOfflineMode() -> {
            ProductionRepository.logger.warn("cache miss and offline: $url")
            launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        }
        else -> {
            ProductionRepository.logger.debug("cache miss: $url")

            // With a null cacheTTL the result goes straight to onSuccess; with any TTL the result
            // is first saved under the url with that TTL, so a later call can hit the cache.
            val onOkResponse: (WalletBalance) -> Unit = when (cacheTTL) {
                null -> onSuccess
                else -> {
                    { result ->
                        repository.cache.save(url, result, cacheTTL)
                        onSuccess(result)
                    }
                }
            }
            repository.httpClient.authCall(
                HttpMethod.Get, url, null, onOkResponse, onFailure, WalletBalance::class
            )
        }
    }
}

/**
 * Returns as soon as the IO coroutine is launched; every outcome is then reported through the
 * callbacks or through app controller actions on other coroutines.
 */
private suspend fun <T : Any> HttpClient.authCall(
    method: HttpMethod,
    pathOrUrl: String,
    content: OutgoingContent?,
    onSuccess: (T) -> Unit,
    onError: (Exception) -> Unit,
    clazz: KClass<T>
) {
    coroutineScope.launch(Dispatchers.IO) {

        // The mutex keeps concurrent calls from refreshing the token at the same time; when
        // refreshTokenMutex is null the block is skipped, authHeaders stays null and the no-key
        // branch below runs.
        val authHeaders: Map<String, String>? = refreshTokenMutex?.withLock {
            refreshAuthorization()
        }

        // A missing key has three outcomes checked in order: offline mode fails the call, a locked
        // machine fails it with a 402 error, and otherwise the app state is invalidated and
        // restarted with no callback invoked.
        if (authHeaders == null) {
            if (repository.getBoolean("offline_mode") == true) {
                HttpClient.logger.warn("there was no api key for authCall($pathOrUrl) but we are in offline mode, so dropping request and calling onFailure")
                coroutineScope.launch(Dispatchers.Main) {
                    onError(Repository.NoApiKeyInOfflineMode())
                }
            } else if (machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($pathOrUrl) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                coroutineScope.launch(Dispatchers.Main) {
                    onError(
                        Repository.RepositoryError(
                            402,
                            "Cannot retreive API key due to lock screen"
                        )
                    )
                }
            } else {
                HttpClient.logger.error("there was no api key for an authCall($pathOrUrl), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${safeStore.get("refresh_token") != null}", Throwable())
                appController.invalidateAndRestart()
            }
            return@launch
        }

        try {
            var (code, response) = execCall(method, pathOrUrl, authHeaders, content)

            when {
                // Any code below 300 counts as success; parsing runs on the Default dispatcher,
                // and parseResponse is handed both callbacks.
                code < 300 -> {
                    coroutineScope.launch(Dispatchers.Default) {
                        parseResponse(response, clazz, pathOrUrl, onSuccess, onError)
                    }
                }
                // A 401 whose body contains none of the four listed markers is treated as an
                // expired or invalid token; a 401 containing any of them falls through to onError
                // as a NetworkError.
                code == 401 && !response.contains("Incorrect account email or password") && !response.contains(
                    "email-validation-error"
                ) && !response.contains("otp-required") && !response.contains(
                    "otp-invalid"
                ) -> {
                    HttpClient.logger.error("jwt expired or invalid, restarting app")
                    appController.invalidateAndRestart()
                }
                // A 502 or 503 shows the maintenance window, and neither callback is called.
                code == 503 || code == 502 -> {
                    HttpClient.logger.error("received $code, show maintenance screen")
                    appController.showMaintenanceWindow()
                }
                else -> {
                    coroutineScope.launch(Dispatchers.Main) {
                        onError(Repository.NetworkError(code, response))
                    }
                }
            }
        } catch (e: Exception) {
            // A 423 is recognised only by the exception message text. This onError call is
            // moved to the Main dispatcher.
            if (e.message?.contains("423") == true) {
                coroutineScope.launch(Dispatchers.Main) {
                    onError(Repository.NetworkError(423, e.message ?: ""))
                }
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onError, e)
                }
            }
        }
    }
}

/**
 * Yields Bearer headers for a usable token, or null when no token can be provided, which sends
 * authCall into its no-key branch.
 */
private suspend fun HttpClient.refreshAuthorization(): Map<String, String>? {
        val authToken = apiAuthToken ?: return null
        val tokenDate = getDate(authToken, parser)

        if (authToken.isBlank()) {
            return null
        }
        // The stored token is used as it is only when its parsed date is after now; an unreadable
        // date gives null, which counts as expired.
        val isOK = tokenDate?.isAfter(DateTime.now())?: false
        if (isOK) {
            return mapOf(
                "Authorization" to "Bearer $authToken"
            )
        }
        if (safeStore.get("refresh_token") != null) {
            try {
                val refreshToken = safeStore.get("refresh_token")
                val refreshTokenDate =
                    refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
                // The date is shifted one second earlier before the check. A date 500 ms ahead of
                // now therefore fails. A refresh token without a readable date falls back to
                // epoch 0, which always fails.
                if (refreshTokenDate.minus(1000).isAfterNow()) {
                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                    val (code, response) = execCall(
                        HttpMethod.Post,
                        refreshTokenUrl,
                        null,
                        TextContent(
                            parser.serialize(
                                mapOf("refreshToken" to refreshToken)
                            ), ContentType.Application.Json
                        )
                    )

                    // Only a code below 300 stores the new tokens, and each one is saved only when
                    // present; any other code reaches the null return below.
                    if (code < 300) {
                        var resp = parser.deserialize(response, AuthTokens::class) as AuthTokens
                        resp.token?.let { token ->
                            safeStore.save("auth_token", token)
                        }
                        resp.refreshToken?.let { token ->
                            safeStore.save("refresh_token", token)
                        }
                        return mapOf("Authorization" to "Bearer ${resp.token}")
                    }
                } else {
                    HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
                }
            } catch (e: Exception) {
                HttpClient.logger.error(e.safeMessage, e)
            }
            // Reached after a non-success refresh response, a refresh token whose date has passed,
            // or an exception during the refresh.
            return null
        }
        // without a refresh token the current token is sent as it is
        return mapOf("Authorization" to "Bearer $authToken")
}
