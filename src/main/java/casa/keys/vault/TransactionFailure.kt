/*
 * Error callback that makes a coroutine awaiting a CasaTx.Transaction throw the exception it
 * receives.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class TransactionFailure(
    private val continuation: Continuation<CasaTx.Transaction>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
