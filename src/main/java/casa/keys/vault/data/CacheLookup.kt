/*
 * Serves a URL from the cache when possible, otherwise makes an authenticated GET and, given a
 * TTL, caches the result before passing it on.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend inline fun <reified T : Any, U> ProductionRepository.cacheLookup(
  scope: CoroutineScope,
  writeCacheOnly: Boolean,
  url: String,
  noinline onSuccess: (U) -> Unit,
  noinline onFailure: (Exception) -> Unit,
  cacheTTL: Long?
) {
  // Stale entries are accepted while there is no network connection
  val cachedValue =
    if (!writeCacheOnly) {
      cache.get(url, T::class, !hasNetworkConnection) as U?
    } else {
      null
    }
  // With writeCacheOnly set the cache is never read, so an online call always hits the network but
  // still saves the result when cacheTTL is set.
  if (cachedValue != null) {
    try {
      ProductionRepository.logger.debug("cache hit: $url")
      scope.launch(Dispatchers.Main) { onSuccess(cachedValue) }
    } catch (e: Exception) {
      ProductionRepository.logger.error(e.message, e)
      // Reached if logging or launching throws; the refetch result is not written to the cache.
      httpClient.doAuthGet<T, U>(
        url = url,
        onSuccess = onSuccess,
        onFailure = onFailure
      )
    }
  } else if (!isOfflineMode()) {
    ProductionRepository.logger.debug("cache miss: $url")
    // A null cacheTTL passes fetched results on without caching them.
    val cachingOnSuccess: (U) -> Unit =
      if (cacheTTL != null) {
        { result: U ->
          cache.save(url, result as Any, cacheTTL)
          onSuccess(result)
        }
      } else {
        { result: U -> onSuccess(result) }
      }
    httpClient.doAuthGet<T, U>(
      url = url,
      onSuccess = cachingOnSuccess,
      onFailure = onFailure
    )
  } else {
    ProductionRepository.logger.warn("cache miss and offline: $url")
    // With offline mode and no cached entry, no request is made.
    scope.launch(Dispatchers.Main) { deliverOffline(onFailure) }
  }
}
