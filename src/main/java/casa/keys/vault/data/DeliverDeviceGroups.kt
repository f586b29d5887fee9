/*
 * Casts the untyped response to a device-group list and passes it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup

fun deliverDeviceGroups(
    onSuccess: (List<DeviceGroup>) -> Unit,
    respObj: Any,
) {
    @Suppress("UNCHECKED_CAST")
    onSuccess(respObj as List<DeviceGroup>)
}
