package casa.keys.vault.logic

import casa.keys.vault.data.Coin
import casa.keys.vault.model.CasaTx
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

interface TransactionCreationLogic {

    /**
     * A null txId creates a new transaction; the fee rate, the transaction to delete and the memo
     * default to null. The result is nullable, so callers must handle getting no transaction.
     */
    fun init(
        txId: String?,
        manualFeeRate: BigInteger? = null,
        txIdToDelete: String? = null,
        memo: String? = null
    ): Deferred<CasaTx.Transaction?>

    fun userConfirmedTx()

    fun userSelectStartSigning()

    interface Display {
        fun txReady(tx: CasaTx.Transaction)
        fun showTxAmountTooSmall()
        fun showNoNetworkError()
        fun showUnknownError()
        fun showFinish()
        fun endDisplay()
        fun showSigningTx()
        fun showStartingTxCreation()

        // Takes the same txId, keyPathAccount and keyId as transitionToSigStatus.
        fun transitionToWalletAccount(
            txId: String,
            keyPathAccount: Int,
            keyId: String?
        )

        fun transitionToSigStatus(txId: String, keyPathAccount: Int, keyId: String?)
    }

    interface Factory {
        fun get(
            coroutineScope: CoroutineScope,
            deviceGroupId: String,
            coin: Coin,
            walletAccountId: String,
            amount: BigInteger,
            toAddress: String,
            fromAddresses: List<String>?,
            walletGroupId: String,
            idempotencyToken: String
        ): TransactionCreationLogic
    }
}
