/*
 * Suspends until the repository reports the send result for txId, then returns the transaction or
 * rethrows the error.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.suspendCoroutine

/**
 * Resuming a continuation twice throws IllegalStateException, so postSendTx must invoke only one
 * of the two callbacks, and only once.
 */
internal suspend fun TransactionSignaturesLogicImpl.broadcastTxAndAwait(): CasaTx.Transaction =
    suspendCoroutine { cont ->
        repository.postSendTx(
            txId,
            BroadcastTxOnSuccess(cont),
            BroadcastTxOnError(cont),
        )
    }
