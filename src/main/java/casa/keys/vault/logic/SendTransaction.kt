/*
 * Creates a transaction for the current wallet account through the repository, dispatching
 * UpdateApplicationStatusAction before the request and again after it succeeds. On success the
 * idempotency token's state is saved as TxCreated. If the server answers with SendAmountTooSmall
 * and the caller gave no fee rate, the request is sent once more with a minimum fee rate read from
 * app state. postCreate turns the repository's callback API into a suspending call.
 */
package casa.keys.vault.logic

import casa.keys.vault.IdempotentState
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.safeMessage
import casa.keys.vault.idempotencyTokenKey
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.UpdateApplicationStatusAction
import casa.keys.vault.util.appState

import java.math.BigInteger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal suspend fun TransactionCreationLogicImpl.sendTransaction(manualFeeRate: BigInteger?, memo: String?): CasaTx.Transaction {
    Dispatcher.instance?.dispatchSync(UpdateApplicationStatusAction())
    return try {
        postCreate(manualFeeRate, memo) {
            Dispatcher.instance?.dispatch(ForceIngestWalletAccountAction(walletAccountId))
        }.also {
            Dispatcher.instance?.dispatchSync(UpdateApplicationStatusAction())
            // The token is marked TxCreated only after postCreate has returned a transaction, so a
            // failed request never records it.
            repository.save(idempotencyTokenKey(idempotencyToken), IdempotentState.TxCreated.name)
        }
    } catch (e: Exception) {
        TransactionCreationLogicImpl.logger.error("error creating tx: ${e.safeMessage}, $e", e)
        when (e) {
            is Repository.NetworkError -> {
                e.errorResponse.let { errorResponse ->
                    val buildAgain = errorResponse?.type == ErrorResponse.Type.SendAmountTooSmall && manualFeeRate == null
                    if (buildAgain) {
                        // With no wallet account loaded, the coin type defaults to Bitcoin and the
                        // mainnet minimum is used.
                        val coinType = walletAccount?.coinType ?: Bitcoin
                        val feeRate = if (coinType == Bitcoin) {
                            Dispatcher.instance?.appState?.minFeeRate
                        } else {
                            Dispatcher.instance?.appState?.minFeeRateTestnet
                        } ?: BigInteger.valueOf(2000)
                        TransactionCreationLogicImpl.logger.info("send amount too small, using manual fee rate of $feeRate")
                        // The retry passes no afterPost, so no ForceIngestWalletAccountAction is
                        // dispatched, and any failure here propagates to the caller.
                        postCreate(feeRate, memo).let {
                            tx = it
                            Dispatcher.instance?.dispatchSync(UpdateApplicationStatusAction())
                            repository.save(idempotencyTokenKey(idempotencyToken), IdempotentState.TxCreated.name)
                            it
                        }
                    } else {
                        throw e
                    }
                }
            }
            else -> throw e
        }
    }
}

// afterPost runs right after the request is posted, before its result arrives
private suspend fun TransactionCreationLogicImpl.postCreate(feeRate: BigInteger?, memo: String?, afterPost: () -> Unit = {}): CasaTx.Transaction = suspendCoroutine { cont ->
    repository.postCreateTransaction(walletAccountId, amount, toAddress, fromAddresses?.toSet(), feeRate, memo,
            {
                // Resuming here ends the suspension of postCreate, which returns the created
                // transaction.
                cont.resume(it)
            },
            { cont.resumeWithException(it) }
    )
    afterPost()
}
