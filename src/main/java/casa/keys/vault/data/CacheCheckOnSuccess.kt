/*
 * Wraps a key-list success callback: an empty list evicts its URL from the repository cache, then
 * the wrapped callback runs either way.
 */
package casa.keys.vault.data

import casa.keys.vault.model.Key

internal class CacheCheckOnSuccess(
    private val url: String,
    private val repository: ProductionRepository,
    private val onSuccess: (List<Key>) -> Unit
) : (List<Key>) -> Unit {
    override fun invoke(retObj: List<Key>) {
        if (retObj.isEmpty()) {
            ProductionRepository.logger.debug("response from $url was empty, removing from cache")
            repository.cache.invalidate(url)
        }
        onSuccess(retObj)
    }

}
