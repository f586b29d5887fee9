/*
 * Wraps a success callback so each result is first saved in the repository cache under its URL and
 * TTL, then forwarded.
 */
package casa.keys.vault.data

class CacheSaveCallback(private val repository:ProductionRepository,
                        private val url:String,
                        private val cacheTtl:Long?,
                        private val onSuccess:(Any)->Unit):(Any)->Unit {
    override fun invoke(retObj: Any) {
        repository.cache.save(url, retObj, cacheTtl)
        onSuccess(retObj)
    }
}
