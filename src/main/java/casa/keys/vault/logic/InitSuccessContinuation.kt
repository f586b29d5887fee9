/*
 * Turns a success callback into resuming a suspended continuation with the delivered transaction,
 * which becomes the waiting coroutine's result.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InitSuccessContinuation(
    private val continuation: Continuation<CasaTx.Transaction>
) : (CasaTx.Transaction) -> Unit {
    override fun invoke(tx: CasaTx.Transaction) {
        continuation.resume(tx)
    }
}
