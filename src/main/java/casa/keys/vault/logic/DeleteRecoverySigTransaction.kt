/*
 * Suspends until the repository looks up the logic object's txId, then returns the transaction it
 * delivers or throws the exception it reports; the repository should call only one callback, once.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class DeleteRecoverySigTransaction(private val impl: TransactionSignaturesLogicImpl) {
    suspend operator fun invoke(): CasaTx.Transaction? {
        return suspendCoroutine { c ->
            impl.repository.getTransaction(impl.txId, { c.resume(it) }, { c.resumeWithException(it) })
        }
    }
}
