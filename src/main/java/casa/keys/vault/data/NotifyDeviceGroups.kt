/*
 * Hands the response, cast to a device group list, to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup

fun notifyDeviceGroups(onSuccess: (List<DeviceGroup>) -> Unit, respObj: Any?) {
    onSuccess(respObj as List<DeviceGroup>)
}
