/*
 * Forwards the exception unchanged to the failure callback.
 */
package casa.keys.vault.data

fun notifyDeviceGroupsFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
