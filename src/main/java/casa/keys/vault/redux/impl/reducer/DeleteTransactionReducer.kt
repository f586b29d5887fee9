/*
 * Handles two deletion actions against the vault API and rebuilds the affected parts of the redux
 * state from fresh server data. A single delete removes one transaction, treats a 404 as already
 * gone, then reloads that wallet account's transaction list. A recovery delete gathers every
 * recovery transaction without a txId under the wallet groups matching the action's device group
 * and coin. It deletes them concurrently, then refetches the touched wallet accounts, their
 * transactions and the combined wallet groups. Both paths run inside withApiToken and return the
 * new state with no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.safeMessage
import casa.keys.vault.HttpResponse
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.VaultApiClient
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.DeleteRecoveryTransactionsAction
import casa.keys.vault.redux.impl.action.DeleteTransactionAction
import casa.keys.vault.toolbox.withApiToken
import casa.keys.vault.util.getCombinedWalletGroups
import casa.keys.vault.util.updateTransactionState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class DeleteTransactionReducer(val vaultApiClient: VaultApiClient) : VaultAuthCallReducer() {
    override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
        // Accepts only when the parent's check passes and the action is one of the two delete
        // types, so reduce's final branch is reached only if the state is not a CasaReduxState.
        return super.reduces(action, reduxState) && (action is DeleteTransactionAction || action is DeleteRecoveryTransactionsAction)
    }

    override suspend fun reduce(reduxState: ReduxState, action: Action): Pair<ReduxState, Action?> {
        return if (action is DeleteTransactionAction && reduxState is CasaReduxState) {
            withApiToken(reduxState) {
                try {
                    vaultApiClient.deleteTransaction(action.transaction.id)
                } catch (vaultApiError: VaultApiError) {
                    logger.error(vaultApiError.safeMessage, vaultApiError)
                    // A 404 means the transaction is already gone on the server, so execution
                    // falls through to the refresh; any other error aborts the reduce.
                    if (vaultApiError.responseCode == 404) {
                        logger.warn("tried to delete a tx that does not exist, refresh tx list and proceed as normal")
                    } else {
                        throw vaultApiError
                    }
                }
                // The list is refetched rather than edited locally, so the stored transactions
                // match the server even after a 404.
                val txs = vaultApiClient.getWalletAccountTransactions(action.transaction.walletAccountId).first
                val txMap = reduxState.transactions.toMutableMap()
                // Only this account's entry is replaced; other accounts' transaction lists are
                // kept as they were.
                txMap[action.transaction.walletAccountId] = txs.map { it.stub }

                reduxState.copy(transactions = txMap) to null
            }
        } else if (action is DeleteRecoveryTransactionsAction && reduxState is CasaReduxState) {
            withApiToken(reduxState) {
                // A failing child here does not cancel its siblings, but the first failure is
                // rethrown where it is awaited and ends the reduce.
                supervisorScope {
                    val walletGroupIds: MutableSet<String> = mutableSetOf()
                    val walletAccountIds: MutableSet<String> = mutableSetOf()
                    val recoveryTxs: MutableList<CasaTx.Transaction> = mutableListOf()

                    // A null walletGroups list yields no recovery transactions, so no deletes are
                    // sent and no accounts are refetched.
                    reduxState.walletGroups?.filter { it.deviceGroupId == action.deviceGroupId && it.coinType == action.appCoin.shortCode }?.forEach { walletGroup ->
                        walletGroup.walletAccounts.forEach { walletAccount ->
                            val walletAccountRecoveryTxs = walletAccount.recoveryTransactions?.filter { it.txId == null } ?: listOf()
                            if (walletAccountRecoveryTxs.isNotEmpty()) {
                                recoveryTxs.addAll(walletAccountRecoveryTxs)
                                walletGroupIds.add(walletGroup.id)
                                walletAccountIds.add(walletAccount.id)
                            }
                        }
                        // Accounts nested in collections are scanned the same way as the group's
                        // direct accounts.
                        walletGroup.walletAccountCollections.forEach { walletAccountCollection ->
                            walletAccountCollection.walletAccounts.forEach { walletAccount ->
                                val walletAccountRecoveryTxs = walletAccount.recoveryTransactions?.filter { it.txId == null } ?: listOf()
                                if (walletAccountRecoveryTxs.isNotEmpty()) {
                                    recoveryTxs.addAll(walletAccountRecoveryTxs)
                                    walletGroupIds.add(walletGroup.id)
                                    walletAccountIds.add(walletAccount.id)
                                }
                            }
                        }
                    }
                    logger.info("recoveryTx size: ${recoveryTxs.size}")
                    logger.info("walletAccounts to update size: ${walletAccountIds.size}")
                    logger.info("walletGroups to update size: ${walletGroupIds.size}")

                    val deleteTransactionResponseDeferreds = mutableListOf<Deferred<HttpResponse>>()
                    recoveryTxs.forEach { tx ->
                        deleteTransactionResponseDeferreds.add(
                            async { vaultApiClient.deleteTransaction(tx.id) }
                        )
                        // Sets ignore duplicates, so an account id already collected in the scan
                        // is stored once.
                        walletAccountIds.add(tx.walletAccountId)
                    }
                    // Every delete must finish before the refetch starts, so the refreshed data no
                    // longer contains the deleted transactions.
                    deleteTransactionResponseDeferreds.forEach { it.await() }

                    // The wallet-group fetch runs alongside the per-account fetches below.
                    val walletGroups = async { vaultApiClient.getCombinedWalletGroups() }
                    val walletAccountDeferreds = mutableListOf<Deferred<WalletAccount>>()
                    val walletAccountDeferredTx = mutableListOf<Deferred<Pair<String, List<CasaTx.Transaction>>>>()
                    walletAccountIds.forEach { walletAccountId ->
                        walletAccountDeferreds.add(
                            async { vaultApiClient.getWalletAccount(walletAccountId).first }
                        )
                        walletAccountDeferredTx.add(
                            async { walletAccountId to vaultApiClient.getWalletAccountTransactions(walletAccountId).first }
                        )
                    }

                    // Each account's transactions are folded into the state in turn, so the result
                    // carries the updates for all accounts.
                    val newState = walletAccountDeferredTx.fold(reduxState) { newState, txDeferred ->
                        val (walletAccountId, txs) = txDeferred.await()
                        updateTransactionState(newState, walletAccountId, txs)
                    }
                    val updatedWalletAccounts = walletAccountDeferreds.map { it.await() }

                    // Accounts that were refetched are dropped and their fresh copies appended,
                    // e.g. [A, B, C] with id B refetched becomes [A, C, B']. Only the transactions
                    // are taken from the folded state.
                    reduxState.copy(
                        walletAccounts = (reduxState.walletAccounts ?: listOf())
                            .filter { walletAccount -> walletAccount.id !in walletAccountIds }
                            .plus(updatedWalletAccounts),
                        walletGroups = walletGroups.await(),
                        transactions = newState.transactions
                    ) to null
                }
            }
        } else {
            // Reached when the state is not a CasaReduxState, or when the action is neither delete
            // type.
            Reducer.throwIllegalStateException(action, reduxState)
        }
    }

    companion object : LoggerCompanion(DeleteTransactionReducer::class)
}
