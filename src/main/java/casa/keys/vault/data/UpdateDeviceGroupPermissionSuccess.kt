/*
 * Casts the response to DeviceGroup.Permission for onSuccess; a null or other type throws.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup

private inline fun updateDeviceGroupPermissionSuccess(
    onSuccess: (DeviceGroup.Permission) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as DeviceGroup.Permission)
}
