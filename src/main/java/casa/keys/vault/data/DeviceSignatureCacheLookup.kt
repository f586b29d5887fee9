/*
 * Supplies a transaction signature for a URL from the repository cache when it can, and otherwise
 * fetches it with DeviceSignatureAuthRequest. run checks the cache unless writeCacheOnly is set
 * and delivers a hit on the Main dispatcher. On a miss, it stops when offline or launches the
 * network request on the IO dispatcher. When cacheTtl is set, the success callback for the fetch
 * is wrapped in CacheSavingCallback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.model.CasaTx
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceSignatureCacheLookup(
    private val writeCacheOnly: Boolean,
    private val repository: ProductionRepository,
    private val url: String,
    private val onSuccess: (Any?) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val cacheTtl: Long?,
) {

    suspend fun run(scope: CoroutineScope) {
        var cachedResult = if (!writeCacheOnly) {
            // The third argument is true when the repository reports no network connection.
            repository.cache.get(url, CasaTx.Transaction.Signature::class,
                !repository.hasNetworkConnection)
        } else {
            null
        }

        if (cachedResult != null) {
            try {
                ProductionRepository.logger.debug("cache hit: $url")
                scope.launch(Dispatchers.Main) {
                    cacheHitSuccess(onSuccess, cachedResult!!)
                }
            } catch (e: Exception) {
                // If delivering the cached hit throws, the lookup falls back to a network fetch
                // that passes the plain onSuccess, without the cache-saving wrapper.
                ProductionRepository.logger.error(e.message, e)
                repository.httpClient.coroutineScope.launch(Dispatchers.IO) {
                    DeviceSignatureAuthRequest(
                        repository.httpClient,
                        HttpMethod.Get,
                        url,
                        null,
                        respClazz = CasaTx.Transaction.Signature::class,
                        onSuccess = onSuccess,
                        onFailure = onFailure).run()
                }
            }
        }
        else if (repository.isOfflineMode()) {
            // When offline with no cached value, neither callback is invoked.
            ProductionRepository.logger.warn("cache miss and offline: $url")
        } else {
            ProductionRepository.logger.debug("cache miss: $url")

            // A non-null cacheTtl wraps onSuccess in CacheSavingCallback; a null cacheTtl passes
            // onSuccess through unchanged.
            val callback = if (cacheTtl != null) {
                CacheSavingCallback(repository, url, cacheTtl, onSuccess)
            } else {
                onSuccess
            }
            repository.httpClient.coroutineScope.launch(Dispatchers.IO) {
                DeviceSignatureAuthRequest(repository.httpClient, HttpMethod.Get, url,
                    null, callback, onFailure,
                    respClazz = CasaTx.Transaction.Signature::class).run()
            }
        }
    }
}
