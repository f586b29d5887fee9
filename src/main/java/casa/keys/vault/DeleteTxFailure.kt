/*
 * Error callback that resumes the suspended coroutine exceptionally with the exception it is
 * given.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class DeleteTxFailure(
    private val continuation: Continuation<Any>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
