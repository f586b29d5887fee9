/*
 * Response callback that saves the result in the repository cache under its URL, then passes it to
 * onSuccess.
 */
package casa.keys.vault.data

class CacheThenForward(
    private val repository: ProductionRepository,
    private val url: String,
    private val cacheTTL: Long?,
    private val onSuccess: (Any) -> Unit,
) : Function1<Any,Unit> {
    override fun invoke(retObj: Any) {
        // cacheTTL may be null and is passed to save unchanged.
        repository.cache.save(url, retObj, cacheTTL)
        onSuccess(retObj)
    }
}
