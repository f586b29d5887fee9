/*
 * Serves a list of wallet groups for a URL, either from the repository cache or from an
 * authenticated network request, and passes the outcome to callbacks. walletGroupsCacheLookup
 * picks one of three paths: a cache hit, a network fetch, or nothing when offline with no cached
 * entry. For a fetch it launches authCall on the HTTP client's scope with the IO dispatcher.
 * authCall builds a Bearer header while holding the client's refresh-token mutex, refreshing the
 * API token first if needed. It then runs the request and maps the status code to onSuccess, an
 * app restart, the maintenance screen or onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.model.WalletGroup
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import kotlin.reflect.KClass

fun CoroutineScope.walletGroupsCacheLookup(
  repository: ProductionRepository,
  writeCacheOnly: Boolean,
  url: String,
  onSuccess: (List<WalletGroup>) -> Unit,
  onFailure: (Repository.NetworkError) -> Unit,
  cacheTTL: Long?,
) {
  // When writeCacheOnly is set, the cache is never read, so the data always comes from the
  // network. The flag passed to get is true when there is no network connection.
  val cached = if (!writeCacheOnly) {
    repository.cache.get(url, WalletGroup::class, repository.hasNetworkConnection.not()) as List<WalletGroup>?
  } else {
    null
  }
  if (cached != null) {
    try {
      ProductionRepository.logger.debug("cache hit: $url")
      launch(Dispatchers.Main) {
        onSuccess(cached)
      }
    } catch (e: Exception) {
      ProductionRepository.logger.error(e.message, e)
      val client = repository.httpClient
      client.coroutineScope.launch(Dispatchers.IO) {
        authCall(client, HttpMethod.Get, url, null, onSuccess, onFailure, WalletGroup::class)
      }
    }
  } else if (repository.isOfflineMode().not()) {
    ProductionRepository.logger.debug("cache miss: $url")
    // With a TTL, the fetched list is saved under the URL before the caller sees it. With a null
    // TTL, nothing is cached.
    val doOnSuccess: (List<WalletGroup>) -> Unit = if (cacheTTL != null) {
      { result ->
        repository.cache.save(url, result, cacheTTL)
        onSuccess(result)
      }
    } else {
      { result -> onSuccess(result) }
    }
    val client = repository.httpClient
    client.coroutineScope.launch(Dispatchers.IO) {
      authCall(client, HttpMethod.Get, url, null, doOnSuccess, onFailure, WalletGroup::class)
    }
  } else {
    // Neither callback is called on this path.
    ProductionRepository.logger.warn("cache miss and offline: $url")
  }
}

private suspend fun authCall(
  client: HttpClient,
  httpMethod: HttpMethod,
  url: String,
  outgoingContent: OutgoingContent?,
  onSuccess: (List<WalletGroup>) -> Unit,
  onFailure: (Repository.NetworkError) -> Unit,
  respClazz: KClass<WalletGroup>,
) {
  // If the client has no mutex, the safe call yields null headers, so the request takes the no-key
  // path below.
  val mutex = client.refreshTokenMutex
  // builds the auth header, refreshing the api token first when it has expired
  val headers: Map<String, String>? = mutex?.withLock {
    val apiToken = client.apiAuthToken
    val tokenDate = if (apiToken != null) getDate(apiToken, client.parser) else null
    // A missing or blank token leads to the no-key handling after this block.
    if (apiToken == null || apiToken.isBlank()) {
      null
    } else if (tokenDate != null && tokenDate.isAfter(DateTime.now())) {
      mapOf("Authorization" to "Bearer $apiToken")
    } else if (client.safeStore.get("refresh_token") == null) {
      mapOf("Authorization" to "Bearer $apiToken")
    } else {
      try {
        val refreshToken = client.safeStore.get("refresh_token")
        // A refresh token without a readable date becomes epoch 0, which fails the check below.
        val refreshTokenDate = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
        // A refresh token that expires within the next second counts as expired. For example, one
        // expiring 500 ms from now fails this check.
        if (refreshTokenDate.minus(1000L).isBeforeNow) {
          HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
          null
        } else {
          HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
          val (refreshStatus, refreshResponse) = client.execCall(
            HttpMethod.Post,
            client.refreshTokenUrl,
            null,
            TextContent(client.parser.serialize(mapOf("refreshToken" to refreshToken)), ContentType.Application.Json),
          )
          // Any status below 300 counts as a successful refresh. Both returned tokens are stored
          // before the new header is built.
          if (refreshStatus < 300) {
            val tokens = client.parser.deserialize(refreshResponse, AuthTokens::class) as AuthTokens
            tokens.token?.let { client.safeStore.save("auth_token", it) }
            tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
            mapOf("Authorization" to "Bearer ${tokens.token}")
          } else {
            null
          }
        }
      } catch (e: Exception) {
        // Any exception during the refresh also gives null headers.
        HttpClient.logger.error(e.safeMessage, e)
        null
      }
    }
  }

  // The checks run in order: offline mode reports failure code 0, then a locked device reports
  // failure code 0. Only if neither applies is app state invalidated, and then no callback runs.
  if (headers == null) {
    if (client.repository.getBoolean("offline_mode") == true) {
      HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure(Repository.NetworkError(0, "offline mode"))
      }
      return
    }
    if (client.machine.isLocked) {
      HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure(Repository.NetworkError(0, "device locked"))
      }
      return
    }
    HttpClient.logger.error(
      "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}",
      Throwable(),
    )
    client.appController.invalidateAndRestart()
    return
  }

  try {
    val (statusCode, responseStr) = client.execCall(httpMethod, url, headers, outgoingContent)
    if (statusCode < 300) {
      // Parsing runs on the Default dispatcher and callbacks switch to Main. A parse failure
      // reports code 0 with the exception message.
      client.coroutineScope.launch(Dispatchers.Default) {
        try {
          @Suppress("UNCHECKED_CAST")
          val result = client.parser.deserialize(responseStr, respClazz) as List<WalletGroup>
          withContext(Dispatchers.Main) { onSuccess(result) }
        } catch (e: Exception) {
          HttpClient.logger.error(e.safeMessage, e)
          withContext(Dispatchers.Main) { onFailure(Repository.NetworkError(0, e.message ?: "")) }
        }
      }
    } else if (statusCode == 401 &&
      !responseStr.contains("Incorrect account email or password") &&
      !responseStr.contains("email-validation-error") &&
      !responseStr.contains("otp-required") &&
      !responseStr.contains("otp-invalid")
    ) {
      // a 401 without a known login error means the session is no longer valid
      HttpClient.logger.error("jwt expired or invalid, restarting app")
      client.appController.invalidateAndRestart()
    } else if (statusCode == 503 || statusCode == 502) {
      HttpClient.logger.error("received $statusCode, show maintenance screen")
      // A 502 or 503 shows the maintenance screen without calling onFailure.
      client.appController.showMaintenanceWindow()
    } else {
      // Other statuses, such as a 404 or a 401 carrying one of the listed login errors, reach
      // onFailure with the status code and the response body.
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure(Repository.NetworkError(statusCode, responseStr))
      }
    }
  } catch (e: Exception) {
    // An exception whose message contains "423" is reported as status 423. This onFailure is
    // called directly on the current coroutine instead of being launched on Main.
    if (e.message?.contains("423") == true) {
      onFailure(Repository.NetworkError(423, e.message ?: ""))
    } else {
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure(Repository.NetworkError(0, e.message ?: ""))
      }
    }
  }
}
