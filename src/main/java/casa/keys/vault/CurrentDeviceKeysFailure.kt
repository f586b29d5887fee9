/*
 * Error callback that makes a coroutine waiting for a Key list throw the given exception instead.
 */
package casa.keys.vault

import casa.keys.vault.model.Key
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class CurrentDeviceKeysFailure(
    private val continuation: Continuation<List<Key>>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
