/*
 * Error callback for a pending transaction-to-sign request; the exception is thrown from the
 * suspended call.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class GetTxToSignFailure constructor(
    private val continuation: Continuation<CasaTx>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
