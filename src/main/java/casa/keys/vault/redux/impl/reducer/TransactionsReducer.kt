/*
 * Handles transaction-related redux actions for a CasaReduxState and returns a new state paired
 * with an optional follow-up action. `reduces` decides which actions are accepted, and `reduce`
 * branches on the action type. One branch replaces a wallet account's transaction list. Two
 * branches resend a hardware-signature email. One creates a transaction while refreshing the
 * wallet account in parallel, then validates the result. The last refetches one transaction and
 * swaps its stub into state. Every branch that calls the server runs inside `withApiToken`, and
 * some branches also write their results back onto the action object.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.VaultApiClient
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.feeRateEstimateKey
import casa.keys.vault.safeMessage
import casa.keys.vault.logic.TransactionSignaturesLogicImpl
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.ResendHWSigEmailAction
import casa.keys.vault.redux.impl.action.ResendHWSigEmailWithSigIdAction
import casa.keys.vault.redux.impl.action.TransactionsUpdateAction
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.composite.TransactionComposite
import casa.keys.vault.replace
import casa.keys.vault.safeAsync
import casa.keys.vault.safeLetSuspend
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.util.appState
import casa.keys.vault.util.transactionComposite
import java.math.BigInteger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * The API client serves every server call here, and the repository stores fee estimates and device
 * xpubs.
 */
class TransactionsReducer(
        val vaultApiClient: VaultApiClient,
        val repository: Repository
): VaultAuthCallReducer() {
    /**
     * Only accepts these five action types, only on a CasaReduxState, and only when the superclass
     * check also passes.
     */
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        return (action is TransactionsUpdateAction
                || action is UpdateTransactionAction
                || action is ResendHWSigEmailAction
                || action is ResendHWSigEmailWithSigIdAction
                || action is CreateTransactionAction) &&
                reduxState is CasaReduxState && super.reduces(action, reduxState)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        val result = when {
            action is TransactionsUpdateAction && reduxState is CasaReduxState -> {
                // Copies the map so the previous state's map is not mutated, then overwrites the
                // whole list for this wallet account while leaving other accounts untouched.
                val newTransactions = reduxState.transactions
                    .toMutableMap()
                    .let { map ->
                        action.txs.let { txs ->
                            map[action.walletAccountId] = txs
                        }
                        map
                    }
                Pair(reduxState.copy(
                transactions = newTransactions
                ), null)
            }
            action is ResendHWSigEmailAction && reduxState is CasaReduxState ->
                withApiToken(reduxState) {
                    // Searches transactions across all wallet accounts and takes the first whose
                    // id matches, throwing if none does.
                    val txStub = reduxState.transactions.values.flatten().firstOrNull { it.id == action.txId }
                        ?: throw IllegalArgumentException("could not find tx for ${action.txId}")
                    val user = reduxState.user
                    // Picks the first unsigned signature assigned to the current user. If the user
                    // is null, no signature can satisfy both the equality and the non-null test,
                    // so the lookup throws.
                    val sigId = txStub.signatures?.firstOrNull {
                        it.signedData == null && it.signingUserId == user?.id && it.signingUserId != null
                    }?.id
                        ?: throw IllegalArgumentException("could not get a sig object for ${user?.id} from $txStub")

                    resendHWEmail(sigId)

                    Pair(reduxState, null)
                }
            // The signature id is supplied directly, so no transaction lookup is needed.
            action is ResendHWSigEmailWithSigIdAction && reduxState is CasaReduxState ->
                withApiToken(reduxState) {
                    resendHWEmail(action.sigId)

                    Pair(reduxState, null)
                }
            action is CreateTransactionAction && reduxState is CasaReduxState ->
                withApiToken(reduxState) {
                    // `supervisorScope` keeps one failing child from cancelling the scope itself,
                    // so the wallet-account refresh and the create call can fail separately.
                    supervisorScope {
                        // Starts the wallet-account refresh on IO so it runs alongside the create
                        // request; it is awaited only after the transaction exists.
                        val updateXpubsDeferred = safeAsync(Dispatchers.IO) {
                            KeysetDataLoadReducer.handleUpdateWalletAccountAction(
                                reduxState,
                                UpdateWalletAccountAction(action.walletAccountId),
                                vaultApiClient
                            )
                        }
                        // The first attempt uses the caller's manual fee rate, which may be null.
                        val transaction = try {
                            vaultApiClient.postCreateWalletAccountTransaction(
                                action.walletAccountId,
                                action.amount,
                                action.toAddress,
                                action.fromAddresses,
                                action.manualFeeRate,
                                action.memo
                            ).first
                        } catch (e: Exception) {
                            logger.error("error creating tx: ${e.safeMessage}, $e", e)
                            // Retries exactly once, and only when the server reports
                            // SendAmountTooSmall and no manual fee rate was given. Every other
                            // failure becomes an IllegalStateException.
                            if (e is VaultApiError && e.errorResponse?.type == ErrorResponse.Type.SendAmountTooSmall
                                && action.manualFeeRate == null
                            ) {
                                val appState = Dispatcher.instance?.appState
                                // Picks the mainnet minimum for Bitcoin and the testnet minimum
                                // otherwise. For example, with no app state available, both
                                // resolve to 2000.
                                val minFeeRate = if (action.coin == Bitcoin) {
                                    appState?.minFeeRate
                                } else {
                                    appState?.minFeeRateTestnet
                                } ?: BigInteger.valueOf(2000)
                                logger.info("send amount too small, using manual fee rate of $minFeeRate")
                                vaultApiClient.postCreateWalletAccountTransaction(
                                    action.walletAccountId,
                                    action.amount,
                                    action.toAddress,
                                    action.fromAddresses,
                                    minFeeRate,
                                    action.memo
                                ).first
                            } else throwIllegalStateException(action, reduxState)
                        }
                        // Exposes the created transaction on the action for whoever handles it
                        // afterwards.
                        action.tx = transaction
                        // Wait for wallet account update
                        val newMappedStateWithNewXpubs = updateXpubsDeferred.await()?.first as CasaReduxState
                        // Signature info is fetched only after creation, because it needs the new
                        // transaction id.
                        val casaTx = vaultApiClient.getTransactionSignatureInfo(transaction.id, false).first
                        // Looks up the account in the refreshed state rather than in `reduxState`,
                        // so it carries the newly loaded xpubs.
                        val walletAccount = newMappedStateWithNewXpubs.walletAccounts?.find { it.id == action.walletAccountId }

                        // If `safeLetSuspend` yields null, the elvis below throws instead of
                        // returning a state.
                        safeLetSuspend(transaction, walletAccount, casaTx) { tx, acct, casaTx ->
                            if (tx.toAddress.lowercase(Locale.ROOT) != action.toAddress.lowercase(Locale.ROOT)) {
                                logger.error(
                                    "addresses were not equal: tx.toAddress=${tx.toAddress}, " +
                                            "toAddress=${action.toAddress}"
                                )
                                throwIllegalStateException(action, reduxState)
                            }
                            // Runs before the change-address check, and both calls take the same
                            // repository.
                            TransactionSignaturesLogicImpl.persistDeviceXPubsFromWalletAccount(repository, acct)

                            // Validate change address
                            if (!TransactionComposite.verifyAndValidateChangeAddress(
                                    repository,
                                    acct,
                                    tx,
                                    casaTx
                                )
                            ) {
                                logger.error("address was not valid: ${tx.id}")
                                throwIllegalStateException(action, reduxState)
                            }
                        }
                            ?: throwIllegalStateException(action, reduxState)

                         // Returns the refreshed state, not the original, and asks for a forced
                         // ingest of this wallet account next.
                         return@supervisorScope Pair(
                             newMappedStateWithNewXpubs,
                             ForceIngestWalletAccountAction(action.walletAccountId)
                         )
                    }
                }
            else -> {
                // Any action not matched by an earlier branch ends in an IllegalStateException.
                when {
                    action is UpdateTransactionAction && reduxState is CasaReduxState ->
                        withApiToken(reduxState) {
                            supervisorScope {
                                // The transaction fetch runs asynchronously while the fee estimate
                                // below is fetched and saved in the meantime.
                                val txDataDeferred = async { vaultApiClient.getTransaction(action.transactionId).first }
                                // opportunistically update fee estimate for the tx's wallet account
                                Dispatcher.transactionComposite?.transactionById(action.transactionId)?.let { stub ->
                                    vaultApiClient.getFeeRateEstimate(stub.walletAccountId).let {
                                        repository.save(feeRateEstimateKey(stub.walletAccountId), JsonParser.serialize(it.first))
                                    }
                                }
                                val fullTxData = txDataDeferred.await()
                                // Writes the fetched stub and full transaction back onto the
                                // action for downstream use.
                                action.also {
                                    action.txStub = fullTxData.stub
                                    action.tx = fullTxData
                                }
                                val txStub = fullTxData.stub
                                // Uses the wallet account named by the fetched stub. If that
                                // account has no list yet, it starts from an empty list and lets
                                // `replace` handle the entry with the same id.
                                val newTxs = (reduxState.transactions[txStub.walletAccountId]?.toMutableList()
                                    ?: mutableListOf())
                                    .replace(txStub) { it.id == txStub.id }
                                // Copies the map before inserting, as the first branch does, so
                                // the old state stays unchanged.
                                val newMap = reduxState.transactions.toMutableMap().also { map ->
                                    map[txStub.walletAccountId] = newTxs
                                }
                                Pair(reduxState.copy(
                                        transactions = newMap
                                ), null)
                            }
                        }
                    else -> throwIllegalStateException(action, reduxState)
                }
            }
        }
        return result
    }

    /**
     * Wraps the single API call shared by both resend branches.
     */
    private suspend fun resendHWEmail(sigId: String) {
        vaultApiClient.putResendHWEmail(sigId)
    }


    /**
     * Provides the `logger` used by the create-transaction branch.
     */
    companion object: LoggerCompanion(TransactionsReducer::class)
}
