package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Success callback that returns the permission from creating a key manager to the waiting
 * coroutine.
 */
internal class PostCreateKeyManagerSuccess constructor(
    private val continuation: Continuation<DeviceGroup.Permission>
) : (DeviceGroup.Permission) -> Unit {
    override fun invoke(ret: DeviceGroup.Permission) {
        continuation.resume(ret)
    }
}
