/*
 * Loads an existing transaction or creates a new one, fetches its signing payload, and passes the
 * transaction, wallet account and payload to a ready handler. The wallet account fetch starts on
 * the IO dispatcher before any other step and is awaited only after the payload request finishes.
 * Results are stored in the receiver's tx, casaTx and walletAccount fields. Exceptions are logged
 * and sent to error handlers. The function returns tx in every path except the early idempotency
 * return.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.deleteTx
import casa.keys.vault.getTransaction
import casa.keys.vault.idempotencyState
import casa.keys.vault.idempotencyTokenKey
import casa.keys.vault.model.CasaTx
import casa.keys.vault.safeLetSuspend
import java.math.BigInteger
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

internal suspend fun TransactionCreationLogicImpl.createTransaction(
    scope: CoroutineScope,
    txIdToDelete: String?,
    txId: String?,
    manualFeeRate: BigInteger?,
    memo: String?
): CasaTx.Transaction? {
    try {
        // Started first so that fetching the account overlaps with deletion, lookup and creation.
        val walletAccountDeferred = scope.async(Dispatchers.IO) {
            WalletAccountFetcher(this@createTransaction)()
        }
        // Deletion runs whether or not txId is given, and before the lookup or creation.
        txIdToDelete?.run {
            repository.deleteTx(txIdToDelete)
        }
        // apply yields txId, so the run branch executes only when txId is null, even if
        // getTransaction returns null.
        txId?.apply {
            tx = withContext(Dispatchers.IO) { repository.getTransaction(txId) }
        } ?: run {
            display.showStartingTxCreation()
            // A known idempotency token means this transaction was already requested.
            val idempotencyStatus = idempotencyState(repository, idempotencyToken)
            if (idempotencyStatus != null) {
                TransactionCreationLogicImpl.logger.error("idempotency token Token(${idempotencyTokenKey(idempotencyToken)} was found as $idempotencyStatus before call to create, short circuiting.")
                display.endDisplay()
                // Returns before sendTransaction, so a request already made is not sent a second
                // time.
                return null
            }
            tx = withContext(Dispatchers.IO) {
                sendTransaction(manualFeeRate, memo)
            }
        }
        casaTx = tx?.run {
            // Turns the callback-based getTxToSign into a suspension; a null tx skips this and
            // sets casaTx to null.
            suspendCoroutine<CasaTx> { continuation ->
                repository.getTxToSign(id, CasaTxSuccessCallback(continuation), CasaTxFailureCallback(continuation))
            }
        }
        walletAccount = walletAccountDeferred.await()

        // If safeLetSuspend yields null, the unknown-error display is shown.
        safeLetSuspend(tx, walletAccount, casaTx) { tx, walletAccount, casaTx ->
            TransactionReadyHandler(this@createTransaction)(tx, walletAccount, casaTx)
        } ?: display.showUnknownError()
    } catch (e: UnknownHostException) {
        TransactionCreationLogicImpl.logger.error(e.message, e)
        // Handlers run in the receiver's own scope context, not on the IO dispatcher.
        withContext(coroutineScope.coroutineContext) {
            NoNetworkErrorHandler(this@createTransaction)()
        }
    } catch (e: Repository.NetworkError) {
        TransactionCreationLogicImpl.logger.error(e.message, e)
        withContext(coroutineScope.coroutineContext) {
            // The caught NetworkError is passed to the handler.
            TxAmountErrorHandler(this@createTransaction, e)()
        }
    } catch (e: Exception) {
        TransactionCreationLogicImpl.logger.error(e.message, e)
        withContext(coroutineScope.coroutineContext) {
            UnknownErrorHandler(this@createTransaction)()
        }
    }
    // This is the receiver's tx field, so it keeps any value assigned before a later step threw.
    return tx
}
