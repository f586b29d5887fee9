/*
 * Adapts a callback-style failure to a coroutine by resuming the waiting DeviceGroup.Device
 * continuation with the exception, so the suspended caller throws it.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class PostSendLinkEmailFailure(
    private val continuation: Continuation<DeviceGroup.Device>
) : Function1<Exception, Unit> {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(exception = e)
    }
}
