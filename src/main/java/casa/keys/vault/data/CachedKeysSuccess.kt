/*
 * Binds a success callback to a cached object; invoke() delivers that object to the callback.
 */
package casa.keys.vault.data

internal class CachedKeysSuccess(
        private val onSuccess: (cacheObj: Any?) -> Unit,
        private val cacheObj: Any?) {

    operator fun invoke() = onSuccess(cacheObj)

}
