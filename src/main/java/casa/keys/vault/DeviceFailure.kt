/*
 * Error callback for a coroutine awaiting one DeviceGroup.Device, which rethrows the passed
 * exception where that coroutine suspended.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class DeviceFailure(
    private val continuation: Continuation<DeviceGroup.Device>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
