/*
 * Error callback that resumes the coroutine awaiting a user by throwing the received exception
 * there.
 */
package casa.keys.vault

import casa.keys.vault.model.User
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class GetUserFailure constructor(
    private val continuation: Continuation<User>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
