/*
 * Error callback that resumes a coroutine awaiting a FeeRate by throwing the given exception.
 */
package casa.keys.vault

import casa.keys.vault.model.FeeRate
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class FeeRateFailure(
    private val continuation: Continuation<FeeRate>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
