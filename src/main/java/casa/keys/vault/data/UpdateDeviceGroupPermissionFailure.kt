/*
 * Forwards the exception unchanged to onFailure, with no wrapping or logging.
 */
package casa.keys.vault.data

private inline fun updateDeviceGroupPermissionFailure(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
