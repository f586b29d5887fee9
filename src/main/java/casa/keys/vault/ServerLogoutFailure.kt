/*
 * Turns a failed server logout callback into an exception thrown at the coroutine suspended on the
 * logout.
 */
package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class ServerLogoutFailure(
    private val continuation: Continuation<Any>
) : Function1<Exception, Unit> {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(exception = e)
    }
}
