/*
 * Turns a signature-request failure callback into an exception thrown at the coroutine suspended
 * on a CasaTx.Transaction.Signature; a continuation must be resumed only once.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class PostSigRequestFailure(
    private val continuation: Continuation<CasaTx.Transaction.Signature>
) : Function1<Exception, Unit> {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(exception = e)
    }
}
