/*
 * Casts the response object to DeviceGroup.Device and passes it on.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup

fun putDeviceCompromisedSuccess(
    onSuccess: (DeviceGroup.Device) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as DeviceGroup.Device)
}
