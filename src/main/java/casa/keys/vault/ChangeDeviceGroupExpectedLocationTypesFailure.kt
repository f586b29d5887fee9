/*
 * Error callback that resumes a waiting coroutine by throwing the exception it receives at its
 * suspension point.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class ChangeDeviceGroupExpectedLocationTypesFailure(
    private val continuation: Continuation<Any>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
