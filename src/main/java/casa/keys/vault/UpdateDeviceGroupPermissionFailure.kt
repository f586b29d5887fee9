/*
 * Bridges a failed device-group permission update into the coroutine, resuming the
 * DeviceGroup.Permission continuation with the exception so the caller throws.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class UpdateDeviceGroupPermissionFailure(
    private val continuation: Continuation<DeviceGroup.Permission>
) : Function1<Exception, Unit> {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(exception = e)
    }
}
