/*
 * Wraps a suspended transaction continuation as an exception callback, so a reported failure is
 * thrown to the suspended caller.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class UserConfirmedTxResumeFailure(private val continuation: Continuation<CasaTx.Transaction>): (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        continuation.resumeWithException(exception)
    }
}
