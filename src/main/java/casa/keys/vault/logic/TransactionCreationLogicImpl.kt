/*
 * Drives one transaction draft for a wallet account, amount and destination. init runs
 * TransactionCreationInit inside a suspended coroutine and exposes its outcome as a Deferred,
 * while the two user actions later read the tx and walletAccount held by this object.
 * userConfirmedTx checks and advances the idempotency token in the repository before it launches
 * signing on the IO dispatcher. userSelectStartSigning only moves the display to the signature
 * status view. The nested FactoryImpl fixes the long-lived collaborators and supplies the
 * per-transaction values on each get call.
 */
package casa.keys.vault.logic

import casa.keys.vault.AppState
import casa.keys.vault.BitcoinFactory
import casa.keys.vault.IdempotentState
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.data.Coin
import casa.keys.vault.idempotencyState
import casa.keys.vault.idempotencyTokenKey
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.safeLet

import java.math.BigInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TransactionCreationLogicImpl(
    val display: TransactionCreationLogic.Display,
    val repository: Repository,
    val appState: AppState,
    val bitcoinFactory: BitcoinFactory,
    val safeStore: SafeStore,
    val bitcoinAddressLogic: BitcoinAddressLogic,
    val coroutineScope: CoroutineScope,
    val deviceGroupId: String,
    val coin: Coin,
    val walletAccountId: String,
    val amount: BigInteger,
    val toAddress: String,
    val fromAddresses: List<String>?,
    val walletGroupId: String,
    val idempotencyToken: String
) : TransactionCreationLogic {

    /**
     * None of these is assigned in this class; the signing paths below read tx and walletAccount
     * and fall back to logging when they are not available.
     */
    var casaTx: CasaTx? = null
    var tx: CasaTx.Transaction? = null
    var walletAccount: WalletAccount? = null

    override fun init(
        _txId: String?,
        manualFeeRate: BigInteger?,
        txIdToDelete: String?,
        memo: String?
    ): Deferred<CasaTx.Transaction> {
        // Turns the callback-style TransactionCreationInit into a Deferred: success resumes the
        // suspended block with the transaction, and failure resumes it with the exception, which
        // await then rethrows.
        return coroutineScope.async {
            suspendCancellableCoroutine<CasaTx.Transaction> {
                TransactionCreationInit(
                    successCallback = InitTxSuccessContinuation(it),
                    failureCallback = InitTxFailureContinuation(it),
                    transactionCreationLogic = this@TransactionCreationLogicImpl,
                    txId = _txId,
                    manualFeeRate = manualFeeRate,
                    txIdToDelete = txIdToDelete,
                    memo = memo
                ).work()
            }
        }
    }

    override fun userConfirmedTx() {
        val idempotencyState = idempotencyState(repository, idempotencyToken)
        // Only a token still in TxCreated may go on; any other recorded state, such as TxSigned
        // written below by an earlier confirmation, ends the display without signing.
        if (idempotencyState != IdempotentState.TxCreated) {
            logger.error("idempotency token Token(${idempotencyTokenKey(idempotencyToken)}) was found as $idempotencyState before call to sign with mobile, short circuiting.")
            display.endDisplay()
        } else {
            // The token is moved to TxSigned before the signing job is built or launched.
            repository.save(idempotencyTokenKey(idempotencyToken), IdempotentState.TxSigned.name)

            // Picks the first key whose locationType is "a"; with no such key, or no
            // walletAccount, keyId below is null.
            val mobileKey = walletAccount?.keys?.let { k ->
                k.firstOrNull { it.locationType == "a" } }
            val job = safeLet(tx, walletAccount) { unsignedTx, unconfirmedWalletAccount ->
                TransactionSignaturesLogicImpl(
                    display = SignatureDisplay(this),
                    repository = repository,
                    bitcoinFactory = bitcoinFactory,
                    safeStore = safeStore,
                    mainCoroutineContext = coroutineScope.coroutineContext,
                    deviceGroupId = deviceGroupId,
                    txId = unsignedTx.id,
                    coin = coin,
                    keyPathAccount = unconfirmedWalletAccount.keyPathAccount,
                    keyId = mobileKey?.id
                ).run {
                    // confirmAndNotify runs on Dispatchers.IO and takes the signing logic as its
                    // first argument; the launched Job becomes job.
                    coroutineScope.launch(Dispatchers.IO) {
                        confirmAndNotify(
                            this@run,
                            this@TransactionCreationLogicImpl,
                            unsignedTx,
                            unconfirmedWalletAccount,
                            mobileKey
                        )
                    }
                }
            }
            // A null job means safeLet did not run its block, so nothing was launched and the user
            // sees an unknown error.
            job ?: run {
                logger.error("could not sign, tx: $tx, walletAccount: $walletAccount")
                display.showUnknownError()
            }
        }
    }

    override fun userSelectStartSigning() {
        val mobileKey = walletAccount?.keys?.let { k ->
            k.firstOrNull { it.locationType == "a" } }
        // Uses the same key selection as userConfirmedTx, but only changes the display, with no
        // idempotency check or signing.
        val unit = safeLet(tx, walletAccount) { unsignedTx, walletAccount ->
            display.transitionToSigStatus(
                txId = unsignedTx.id,
                keyPathAccount = walletAccount.keyPathAccount,
                keyId = mobileKey?.id
            )
        }
        // A failure here is only logged; the display is left unchanged.
        unit ?: run {
            logger.error("could not transition to sig status, tx: $tx, walletAccount: $walletAccount")
        }
    }

    /**
     * Holds the collaborators shared by every transaction and builds a new
     * TransactionCreationLogicImpl on each get call, passing the arguments through by name.
     */
    class FactoryImpl(
        val display: TransactionCreationLogic.Display,
        val repository: Repository,
        val appState: AppState,
        val bitcoinFactory: BitcoinFactory,
        val safeStore: SafeStore,
        val bitcoinAddressLogic: BitcoinAddressLogic
    ) : TransactionCreationLogic.Factory {

        override fun get(
            coroutineScope: CoroutineScope,
            deviceGroupId: String,
            coin: Coin,
            walletAccountId: String,
            amount: BigInteger,
            toAddress: String,
            fromAddresses: List<String>?,
            walletGroupId: String,
            idempotencyToken: String
        ): TransactionCreationLogic {
            return TransactionCreationLogicImpl(
                coroutineScope =  coroutineScope,
                display =  display,
                repository =  repository,
                appState = appState,
                bitcoinFactory =  bitcoinFactory,
                safeStore = safeStore,
                bitcoinAddressLogic =  bitcoinAddressLogic,
                deviceGroupId = deviceGroupId,
                coin = coin,
                walletAccountId = walletAccountId,
                toAddress = toAddress,
                fromAddresses = fromAddresses,
                walletGroupId = walletGroupId,
                idempotencyToken =  idempotencyToken,
                amount = amount
            )
        }
    }

    companion object {
        /**
         * One logger shared by all instances.
         */
        val logger: Logger = LoggerFactory.getLogger(TransactionCreationLogicImpl::class.java)
    }
}
