/*
 * Turns an Exception-taking failure callback into resuming a suspended transaction continuation
 * with that exception, so the waiting coroutine rethrows it.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class InitFailureContinuation(
    private val continuation: Continuation<CasaTx.Transaction>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
