/*
 * Refreshes one wallet account in the redux state: its transactions load concurrently on the IO
 * dispatcher while the account and the combined wallet groups load in turn, then all three go into
 * a copied state. supervisorScope stops a failed child from cancelling its siblings.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.VaultApiClient
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.replace
import casa.keys.vault.safeAsync
import casa.keys.vault.util.getCombinedWalletGroups
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.supervisorScope

internal suspend fun updateWalletAccountState(
    client: VaultApiClient,
    action: UpdateWalletAccountAction,
    reduxState: CasaReduxState
): Pair<CasaReduxState, Nothing?> {
    return supervisorScope {
        val getTransactionsDeferred = safeAsync(Dispatchers.IO) {
            val (txs) = client.getWalletAccountTransactions(action.walletAccountId)
            return@safeAsync txs
        }

        val (wa) = client.getWalletAccount(action.walletAccountId)

        val combinedWalletGroups = client.getCombinedWalletGroups()

        val walletAccounts = reduxState.walletAccounts?.toMutableList() ?: mutableListOf()
        // An account with a matching id is replaced in place, otherwise the fresh one is appended:
        // [A,B] with a fresh B gives [A,B'], while a new C gives [A,B,C].
        val newWalletAccounts = walletAccounts.find { it.id == wa.id }?.let {
            walletAccounts.replace(wa) { it.id == wa.id }
        } ?: (walletAccounts + wa)

        val newTransactions = reduxState.transactions.toMutableMap().apply {
            // A null transaction result stores an empty list, so this account's key is always
            // present afterwards.
            put(action.walletAccountId, getTransactionsDeferred.await()?.map { it.stub }.orEmpty())
        }

        return@supervisorScope reduxState.copy(
            walletGroups = combinedWalletGroups,
            walletAccounts = newWalletAccounts,
            transactions = newTransactions
        ) to null
    }
}
