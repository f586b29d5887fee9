package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Success callback that resumes the coroutine with the permission produced when a key manager is
 * assigned.
 */
internal class PostAssignKeyManagerSuccess constructor(
    private val continuation: Continuation<DeviceGroup.Permission>
) : (DeviceGroup.Permission) -> Unit {
    override fun invoke(ret: DeviceGroup.Permission) {
        continuation.resume(ret)
    }
}
