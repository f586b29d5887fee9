/*
 * Reacts to a settled device-group update action: success passes the captured device to onSuccess,
 * failure passes an IllegalStateException to onFailure, and any other state calls neither.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action

internal class DeviceUpdateResultHandler(private val onSuccess: (DeviceGroup.Device) -> Unit,
                                         private val respDevice: DeviceGroup.Device,
                                         private val onFailure: (Exception) -> Unit) : (Action) -> Unit {
    override fun invoke(it: Action) {
        when {
            it.isSuccess -> {
                onSuccess(respDevice)
            }
            it.isFailure -> {
                onFailure(IllegalStateException("UpdateDeviceGroupsAction failed"))
            }
        }
    }
}
