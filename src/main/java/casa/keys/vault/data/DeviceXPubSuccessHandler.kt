/*
 * Takes a device, dispatches an UpdateDeviceGroupsAction, and lets DeviceUpdateResultHandler
 * deliver that same device or a failure once the action settles. With no Dispatcher instance,
 * neither callback runs.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction

internal class DeviceXPubSuccessHandler(private val onSuccess: (DeviceGroup.Device) -> Unit,
                                        private val onFailure: (Exception) -> Unit) : (DeviceGroup.Device) -> Unit {
    override fun invoke(respDevice: DeviceGroup.Device) {
        Dispatcher.instance?.dispatchAndObserve(UpdateDeviceGroupsAction(), DeviceUpdateResultHandler(onSuccess, respDevice, onFailure))
    }
}
