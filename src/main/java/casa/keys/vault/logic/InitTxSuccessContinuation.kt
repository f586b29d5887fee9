/*
 * Used by init as its success callback: the built transaction resumes the waiting continuation,
 * completing the Deferred that init returns.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InitTxSuccessContinuation(
    private val continuation: Continuation<CasaTx.Transaction>
) : (CasaTx.Transaction) -> Unit {
    override fun invoke(tx: CasaTx.Transaction) {
        continuation.resume(tx)
    }
}
