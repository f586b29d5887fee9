/*
 * Loads a WalletAccount for one URL, taking it from the repository cache when it can and otherwise
 * through an authenticated GET. invoke picks one of three paths: cache hit, a miss while offline,
 * or a network fetch. On a network fetch with a cacheTTL, the account is saved to the cache before
 * onSuccess runs. launchAuthCall works on the HTTP client's coroutine scope and holds the client's
 * refreshTokenMutex while it picks or refreshes the Authorization header, then runs the call and
 * routes the outcome. Callbacks are posted to Dispatchers.Main, but some outcomes restart the app
 * or show a maintenance window without calling either callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.WalletAccount
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

/**
 * writeCacheOnly skips the cache read, so every invoke goes to the network unless offline mode is
 * on. A null cacheTTL means fetched accounts are never written to the cache.
 */
class WalletAccountCacheLookup(
    private val writeCacheOnly: Boolean,
    private val repository: ProductionRepository,
    private val url: String,
    private val onSuccess: (WalletAccount) -> Unit,
    private val onFailure: (Repository.NetworkError) -> Unit,
    private val cacheTTL: Long?
) {
    operator fun invoke(scope: CoroutineScope) {
        val data = if (!writeCacheOnly) {
            // The third argument is true exactly when the repository reports no network
            // connection. The result is cast as nullable, so a missing entry takes the miss paths
            // below.
            repository.cache.get(url, WalletAccount::class, !repository.hasNetworkConnection) as WalletAccount?
        } else {
            null
        }
        if (data != null) {
            try {
                ProductionRepository.logger.debug("cache hit: $url")
                // If launching the delivery coroutine throws, the catch falls back to fetching the
                // account from the network with the caller's own callbacks, so nothing is cached
                // on that path.
                scope.launch(Dispatchers.Main) {
                    onSuccess(data)
                }
            } catch (e: Exception) {
                ProductionRepository.logger.error(e.message, e)
                launchAuthCall(
                    repository.httpClient,
                    HttpMethod.Get,
                    url,
                    null,
                    onSuccess,
                    onFailure,
                    WalletAccount::class
                )
            }
        } else if (repository.isOfflineMode()) {
            // On an offline miss neither onSuccess nor onFailure is called; the caller only sees
            // the log line.
            ProductionRepository.logger.warn("cache miss and offline: $url")
        } else {
            ProductionRepository.logger.debug("cache miss: $url")
            // The wrapped callback is run by launchAuthCall on Dispatchers.Main, so the cache save
            // happens on the main dispatcher, just before the caller's onSuccess.
            val callback: (WalletAccount) -> Unit = if (cacheTTL != null) {
                { account ->
                    repository.cache.save(url, account, cacheTTL)
                    onSuccess(account)
                }
            } else {
                { account -> onSuccess(account) }
            }
            launchAuthCall(
                repository.httpClient,
                HttpMethod.Get,
                url,
                null,
                callback,
                onFailure,
                WalletAccount::class
            )
        }
    }

    /**
     * Performs an authenticated request, refreshing the API token first when it has expired
     * and a refresh token is stored.
     */
    private fun launchAuthCall(
        client: HttpClient,
        method: HttpMethod,
        url: String,
        content: OutgoingContent?,
        onSuccess: (WalletAccount) -> Unit,
        onFailure: (Repository.NetworkError) -> Unit,
        respClazz: KClass<WalletAccount>
    ) {
        client.coroutineScope.launch(Dispatchers.IO) {
            // The lock serialises token checks and refreshes between concurrent calls on this
            // client. If the client has no refreshTokenMutex, headers is null and the no-key
            // branch below runs.
            val headers: Map<String, String>? = client.refreshTokenMutex?.withLock {
                val apiToken = client.apiAuthToken
                val tokenDate = if (apiToken != null) getDate(apiToken, client.parser) else null
                // A null or blank API token yields no header, which leads to the offline, locked
                // or restart handling below.
                if (apiToken == null || apiToken.isBlank()) {
                    return@withLock null
                }
                // The token counts as valid only when its date was read and lies strictly after
                // the current time.
                val tokenValid = tokenDate != null && tokenDate.isAfter(DateTime.now())
                // An expired token with no stored refresh token skips this block and is still sent
                // as it stands, through the header built at the end of the lock.
                if (!tokenValid && client.safeStore.get("refresh_token") != null) {
                    return@withLock try {
                        val refreshToken = client.safeStore.get("refresh_token")
                        // A refresh token with no readable date falls back to the epoch, which
                        // always fails the check below.
                        val refreshDate = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
                        // Refresh goes ahead only while the refresh date, less one second, is
                        // still ahead. With a past refreshDate, headers is null.
                        if (refreshDate.minus(1000L).isBeforeNow()) {
                            HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshDate")
                            null
                        } else {
                            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                            // The refresh request is sent without headers. Its body is a JSON
                            // object whose single refreshToken field holds the stored refresh
                            // token.
                            val (refreshCode, refreshBody) = client.execCall(
                                HttpMethod.Post,
                                client.refreshTokenUrl,
                                null,
                                TextContent(
                                    client.parser.serialize(mapOf("refreshToken" to refreshToken)),
                                    ContentType.Application.Json
                                )
                            )
                            // Any code below 300, such as 200, counts as success. Each token field
                            // that is present replaces the stored one before the new header is
                            // built.
                            if (refreshCode < 300) {
                                val tokens = client.parser.deserialize(refreshBody, AuthTokens::class) as AuthTokens
                                tokens.token?.let { client.safeStore.save("auth_token", it) }
                                tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
                                mapOf("Authorization" to "Bearer ${tokens.token}")
                            } else {
                                // A refresh answered with 300 or above gives no header, so the
                                // request falls into the no-key handling.
                                null
                            }
                        }
                    } catch (e: Exception) {
                        HttpClient.logger.error(e.safeMessage, e)
                        null
                    }
                }
                // Reached when the token is still valid, or when it has expired but no refresh
                // token is stored.
                mapOf("Authorization" to "Bearer $apiToken")
            }

            // The checks run in a fixed order. Offline mode and a locked device report a failure
            // with code -1, and only when neither applies is the app state invalidated and
            // restarted.
            if (headers == null) {
                if (client.repository.getBoolean("offline_mode") == true) {
                    HttpClient.logger.warn(
                        "there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure"
                    )
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(-1, "offline mode"))
                    }
                    return@launch
                }
                if (client.machine.isLocked) {
                    HttpClient.logger.warn(
                        "there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out."
                    )
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(-1, "device locked"))
                    }
                    return@launch
                }
                HttpClient.logger.error(
                    "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: " +
                        "${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}",
                    Throwable()
                )
                client.appController.invalidateAndRestart()
                return@launch
            }

            try {
                // For the GET built by invoke, both the body and the content are null. execCall
                // returns the status code and the body text.
                val (code, body) = client.execCall(method, url, headers, content)
                if (code < 300) {
                    // The response is parsed on Dispatchers.Default and the result is passed to
                    // onSuccess on Main. A parse error becomes onFailure with code -1 instead of
                    // escaping.
                    client.coroutineScope.launch(Dispatchers.Default) {
                        try {
                            val account = client.parser.deserialize(body, respClazz) as WalletAccount
                            withContext(Dispatchers.Main) { onSuccess(account) }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                onFailure(Repository.NetworkError(-1, e.message ?: ""))
                            }
                        }
                    }
                    return@launch
                }
                // a 401 for anything but a login or otp problem means the session itself is no longer valid
                if (code == 401 &&
                    !body.contains("Incorrect account email or password") &&
                    !body.contains("email-validation-error") &&
                    !body.contains("otp-required") &&
                    !body.contains("otp-invalid")
                ) {
                    HttpClient.logger.error("jwt expired or invalid, restarting app")
                    client.appController.invalidateAndRestart()
                    return@launch
                }
                // 502 and 503 show the maintenance window and skip onFailure. Any other code, such
                // as 400 or a 401 that matched the login and otp texts, goes to onFailure with the
                // body.
                if (code != 503 && code != 502) {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(code, body))
                    }
                } else {
                    HttpClient.logger.error("received $code, show maintenance screen")
                    client.appController.showMaintenanceWindow()
                }
            } catch (e: Exception) {
                // An exception whose message contains 423 is reported with code 423. Every other
                // exception is reported with code -1.
                if (e.message?.contains("423") == true) {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(423, e.message ?: ""))
                    }
                } else {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(-1, e.message ?: ""))
                    }
                }
            }
        }
    }
}
