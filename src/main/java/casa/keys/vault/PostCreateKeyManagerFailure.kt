package casa.keys.vault

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Error callback for creating a key manager; the received exception is thrown from the suspended
 * permission request.
 */
internal class PostCreateKeyManagerFailure constructor(
    private val continuation: Continuation<DeviceGroup.Permission>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
