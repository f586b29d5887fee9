/*
 * Suspends until the repository finishes deleting the signature by its id, then returns the
 * success value as Any or throws the error.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.suspendCoroutine

internal suspend fun TransactionSignaturesLogicImpl.deleteRecoverySigAndAwait(
    casaSig: CasaTx.Transaction.Signature,
): Any =
    suspendCoroutine { cont ->
        repository.deleteSig(
            casaSig.id,
            DeleteRecoverySigOnSuccess(cont),
            DeleteRecoverySigOnError(cont)
        )
    }
