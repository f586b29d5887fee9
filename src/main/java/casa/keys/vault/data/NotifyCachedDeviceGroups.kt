/*
 * Passes the cached object unchanged to the success callback.
 */
package casa.keys.vault.data

fun notifyCachedDeviceGroups(onSuccess: (Any?) -> Unit, cacheObj: Any?) {
    onSuccess(cacheObj)
}
