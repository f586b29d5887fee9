/*
 * Success callback that saves each result in the repository cache under its URL and TTL before
 * forwarding it.
 */
package casa.keys.vault.data

internal class CachingSuccessCallback(
    private val repository: ProductionRepository,
    private val url: String,
    private val cacheTtl: Long?,
    private val onSuccess: (Any) -> Unit
) : (Any) -> Unit {
    override fun invoke(retObj: Any) {
        repository.cache.save(url, retObj, cacheTtl)
        onSuccess(retObj)
    }
}
