package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Error callback for assigning a key manager; the exception surfaces where the coroutine awaits a
 * permission.
 */
internal class PostAssignKeyManagerFailure constructor(
    private val continuation: Continuation<DeviceGroup.Permission>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
