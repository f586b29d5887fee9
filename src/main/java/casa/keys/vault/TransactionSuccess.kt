/*
 * Success callback that resumes a coroutine awaiting a CasaTx.Transaction with the transaction it
 * receives.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TransactionSuccess(
    private val continuation: Continuation<CasaTx.Transaction>
) : (CasaTx.Transaction) -> Unit {
    override fun invoke(ret: CasaTx.Transaction) = continuation.resume(ret)
}
