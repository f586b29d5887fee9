/*
 * Wraps a price callback so each delivered Prices object is first saved in the repository cache
 * under its URL with the Cache.MINUTES_15 lifetime.
 */
package casa.keys.vault.data

import casa.keys.vault.Cache
import casa.keys.vault.model.Prices

class CachingOnSuccess internal constructor(private val repository: ProductionRepository, private val url: String, private val onSuccess:(Prices) -> Unit) : (Prices) -> Unit{
    override fun invoke(retObj: Prices) {
        repository.cache.save(url, retObj, Cache.MINUTES_15)
        onSuccess(retObj)
    }
}
