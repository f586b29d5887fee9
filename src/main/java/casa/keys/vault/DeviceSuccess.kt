/*
 * Success callback that delivers a single DeviceGroup.Device to the coroutine suspended while
 * waiting for it.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeviceSuccess(
    private val continuation: Continuation<DeviceGroup.Device>
) : (DeviceGroup.Device) -> Unit {
    override fun invoke(ret: DeviceGroup.Device) = continuation.resume(ret)
}
