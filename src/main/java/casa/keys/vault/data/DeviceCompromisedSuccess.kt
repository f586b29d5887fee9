/*
 * Invoked with a device response, dispatches UpdateDeviceGroupsAction and observes its result,
 * passing that same device to onSuccess once the update succeeds, or an IllegalStateException to
 * onFailure if it fails.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction

internal class DeviceCompromisedSuccess(
    private val onSuccess: (respDevice: DeviceGroup.Device) -> Unit,
    private val onFailure: (e: Exception) -> Unit,
) : (DeviceGroup.Device) -> Unit {
    override fun invoke(respDevice: DeviceGroup.Device) {
        // With no Dispatcher instance, nothing is dispatched and neither callback ever runs.
        Dispatcher.instance?.dispatchAndObserve(UpdateDeviceGroupsAction()) { action ->
            if (action.isSuccess) {
                onSuccess(respDevice)
            } else if (action.isFailure) {
                onFailure(
                    IllegalStateException(
                        "UpdateDeviceGroupsAction failed"
                    )
                )
            }
        }
    }
}
