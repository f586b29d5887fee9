/*
 * Success callback that resumes a coroutine awaiting device groups with the DeviceGroup list it
 * receives.
 */
package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeviceGroupsSuccess(
    private val continuation: Continuation<List<DeviceGroup>>
) : (List<DeviceGroup>) -> Unit {
    override fun invoke(ret: List<DeviceGroup>) = continuation.resume(ret)
}
