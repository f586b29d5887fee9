/*
 * Error callback that rethrows the given exception in the suspended coroutine awaiting a
 * transaction list.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class GetTransactionsFailure constructor(
    private val continuation: Continuation<List<CasaTx.Transaction>>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
