/*
 * Result callback: caches the object under url with cacheTTL, then hands it to onSuccess.
 */
package casa.keys.vault.data

class CacheAndDeliver(
  val repository: ProductionRepository,
  val url: String,
  val cacheTTL: Long?,
  val onSuccess: (Any) -> Unit
) : (Any) -> Unit  {
  override fun invoke(retObj : Any) {
    repository.cache.save(url, retObj, cacheTTL)
    onSuccess(retObj)
  }
}
