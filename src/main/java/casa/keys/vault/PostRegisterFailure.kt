package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Error callback that throws the received exception in the coroutine awaiting a registration
 * result.
 */
internal class PostRegisterFailure constructor(
    private val continuation: Continuation<Any>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
