/*
 * Hands a successful signature-request result to the suspended coroutine, which resumes and
 * receives that Signature; a continuation must be resumed only once.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PostSigRequestSuccess(
    private val continuation: Continuation<CasaTx.Transaction.Signature>
) : Function1<CasaTx.Transaction.Signature, Unit> {
    override fun invoke(ret: CasaTx.Transaction.Signature) {
        continuation.resume(value = ret)
    }
}
