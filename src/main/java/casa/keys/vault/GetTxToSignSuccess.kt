/*
 * Success callback that resumes the coroutine awaiting a transaction to sign with the given value.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetTxToSignSuccess constructor(
    private val continuation: Continuation<CasaTx>
) : (CasaTx) -> Unit {
    override fun invoke(ret: CasaTx) {
        continuation.resume(ret)
    }
}
