/*
 * Resumes an untyped Any continuation with the exception from a failed display-label update, so
 * the suspended caller throws it.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class PutDeviceGroupDisplayLabelFailure(
    private val continuation: Continuation<Any>
) : Function1<Exception, Unit> {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(exception = e)
    }
}
