/*
 * Hands a cached object straight to the success callback on the caller's thread.
 */
package casa.keys.vault.data

fun cacheHitSuccess(
    onSuccess: (Any?) -> Unit,
    cacheObj: Any
) {
    onSuccess(cacheObj)
}
