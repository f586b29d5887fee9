/*
 * Bridges a successful device-group permission update into the coroutine, so the suspended caller
 * returns the updated DeviceGroup.Permission.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateDeviceGroupPermissionSuccess(
    private val continuation: Continuation<DeviceGroup.Permission>
) : Function1<DeviceGroup.Permission, Unit> {
    override fun invoke(ret: DeviceGroup.Permission) {
        continuation.resume(value = ret)
    }
}
