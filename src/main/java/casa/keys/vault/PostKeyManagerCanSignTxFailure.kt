package casa.keys.vault

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Error callback whose continuation takes Any, so failure is the only typed outcome it carries.
 */
internal class PostKeyManagerCanSignTxFailure constructor(
    private val continuation: Continuation<Any>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
