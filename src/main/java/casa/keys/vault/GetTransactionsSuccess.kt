/*
 * Success callback that resumes the waiting coroutine with the transaction list it receives, which
 * becomes the suspended call's return value.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetTransactionsSuccess constructor(
    private val continuation: Continuation<List<CasaTx.Transaction>>
) : (List<CasaTx.Transaction>) -> Unit {
    override fun invoke(ret: List<CasaTx.Transaction>) {
        continuation.resume(ret)
    }
}
