/*
 * Used by init as its failure callback: the received exception resumes the waiting continuation
 * exceptionally, failing the Deferred that init returns.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class InitTxFailureContinuation(
    private val continuation: Continuation<CasaTx.Transaction>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
