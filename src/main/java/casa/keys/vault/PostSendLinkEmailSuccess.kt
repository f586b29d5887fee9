/*
 * Adapts a callback-style success to a coroutine: the delivered Device resumes the waiting
 * continuation and becomes the suspended call's return value.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PostSendLinkEmailSuccess(
    private val continuation: Continuation<DeviceGroup.Device>
) : Function1<DeviceGroup.Device, Unit> {
    override fun invoke(ret: DeviceGroup.Device) {
        continuation.resume(value = ret)
    }
}
