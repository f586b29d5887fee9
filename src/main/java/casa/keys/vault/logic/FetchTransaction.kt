package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Either the success or the error callback resumes the coroutine, and suspendCoroutine allows exactly one resume.
 */
class FetchTransaction internal constructor(
    private val impl: TransactionSignaturesLogicImpl
) {

    // Suspends until the repository delivers the transaction; a failure is rethrown to the caller.
    suspend operator fun invoke() = suspendCoroutine<CasaTx.Transaction> { cont ->
        impl.repository.getTransaction(
            impl.txId,
            { cont.resume(it) },
            { cont.resumeWithException(it) }
        )
    }
}
