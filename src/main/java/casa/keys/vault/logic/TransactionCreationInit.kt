package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import java.math.BigInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Loads or creates the transaction on the logic's scope and hands it to the success callback. A
 * create that ends without a transaction (the error is already shown, or the idempotency token was
 * used) cancels the wait instead, so the caller's scope is not failed.
 */
internal class TransactionCreationInit(
    private val successCallback: (CasaTx.Transaction) -> Unit,
    private val failureCallback: (Exception) -> Unit,
    private val transactionCreationLogic: TransactionCreationLogicImpl,
    private val txId: String?,
    private val manualFeeRate: BigInteger?,
    private val txIdToDelete: String?,
    private val memo: String?
) {
    fun work() {
        transactionCreationLogic.coroutineScope.launch {
            transactionCreationLogic.createTransaction(this, txIdToDelete, txId, manualFeeRate, memo)
                ?.let(successCallback)
                ?: failureCallback(CancellationException("no transaction for $txId"))
        }
    }
}
