/*
 * Resumes an Any-typed continuation with whatever the display-label update callback delivers,
 * ending the caller's suspension.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PutDeviceGroupDisplayLabelSuccess(
    private val continuation: Continuation<Any>
) : Function1<Any, Unit> {
    override fun invoke(ret: Any) {
        continuation.resume(value = ret)
    }
}
