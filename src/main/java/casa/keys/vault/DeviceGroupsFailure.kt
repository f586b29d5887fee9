/*
 * Error callback that makes a coroutine awaiting a DeviceGroup list throw the exception it
 * receives.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class DeviceGroupsFailure(
    private val continuation: Continuation<List<DeviceGroup>>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
