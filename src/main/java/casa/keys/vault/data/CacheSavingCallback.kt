/*
 * Wraps a success callback so every result is cached under its URL, with the given TTL, before
 * being passed on.
 */
package casa.keys.vault.data

class CacheSavingCallback(
    private val repository: ProductionRepository,
    private val url: String,
    private val cacheTTL: Long?,
    private val onSuccess: (Any) -> Unit,
) : (Any) -> Unit {
    override fun invoke(retObj: Any) {
        repository.cache.save(url, retObj, cacheTTL)
        onSuccess(retObj)
    }
}
