/*
 * Error callback that resumes the suspended coroutine by throwing the exception passed to it.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class DeleteKeyManagerFailure(private val continuation: Continuation<Any>) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
