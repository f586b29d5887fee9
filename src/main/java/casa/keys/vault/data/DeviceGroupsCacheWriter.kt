/*
 * Wraps a success callback so that each result is cached under url with cacheTTL before being
 * passed on.
 */
package casa.keys.vault.data

class DeviceGroupsCacheWriter(
    private val repository: ProductionRepository,
    private val url: String,
    private val cacheTTL: Long?,
    private val onSuccess: (Any) -> Unit,
) : ((Any) -> Unit) {
    override fun invoke(retObj: Any) {
        repository.cache.save(url, retObj, cacheTTL)
        this.onSuccess(retObj)
    }
}
