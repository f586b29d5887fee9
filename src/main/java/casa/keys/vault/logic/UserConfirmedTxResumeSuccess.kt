/*
 * Wraps a suspended continuation as a transaction callback, resuming the caller with the delivered
 * transaction as its result.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UserConfirmedTxResumeSuccess(private val continuation: Continuation<CasaTx.Transaction>) : (CasaTx.Transaction) -> Unit {
    override fun invoke(tx: CasaTx.Transaction) {
        continuation.resume(tx)
    }
}
