/*
 * Success callback that resumes a coroutine waiting for keys with the Key list it receives.
 */
package casa.keys.vault

import casa.keys.vault.model.Key
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CurrentDeviceKeysSuccess(
    private val continuation: Continuation<List<Key>>
) : (List<Key>) -> Unit {
    override fun invoke(ret: List<Key>) = continuation.resume(ret)
}
