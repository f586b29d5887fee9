/*
 * Hands a cached object to the success callback when run.
 */
package casa.keys.vault.data

class CacheSuccessTask(
  private val onSuccess: (dataObj: Any) -> Unit,
  private val cacheObj: Any
) {

  fun run() {
    onSuccess(cacheObj)
  }
}
