/*
 * Casts the response object to DeviceGroup.Permission and passes it to onSuccess; any other type
 * makes the cast throw.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup

private suspend fun postCreateKeyManagerPermission(
    onSuccess: (DeviceGroup.Permission) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as DeviceGroup.Permission)
}
