/*
 * Refreshes vault state for one or more device groups by making the server reingest each active
 * wallet account and then reading back its transactions, account record and group balances. Six
 * fetches start up front on the IO dispatcher and run while the per-account loop works through
 * accounts one at a time, each step copying `state` forward. Their results are awaited only when
 * building the returned state, where a null result keeps the previous value.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupsAction
import casa.keys.vault.redux.impl.action.UpdateCoinPricesAction
import casa.keys.vault.safeAsync
import casa.keys.vault.util.walletGroupBalanceMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal suspend fun CoroutineScope.forceIngestReduceBody(
    reducer: ForceIngestReducer,
    reduxState: ReduxState,
    action: Action,
): Pair<CasaReduxState, Nothing?> {
    // Any state that is not a `CasaReduxState` makes this cast throw.
    var state = reduxState as CasaReduxState

    val purchaseHistoryD = safeAsync(Dispatchers.IO) { reducePurchaseHistoryD(reducer) }
    val repeatBuyOrdersD = safeAsync(Dispatchers.IO) { reduceRepeatBuyOrdersD(reducer) }
    val deviceGroupsD = safeAsync(Dispatchers.IO) { reduceDeviceGroupsD(reducer) }
    val walletGroupsD = safeAsync(Dispatchers.IO) { ForceIngestWalletGroupsFetch(reducer)() }
    val cosigningWalletGroupsD = safeAsync(Dispatchers.IO) { reduceCosigningWalletGroupsD(reducer) }
    val userD = safeAsync(Dispatchers.IO) { ForceIngestUserFetch(reducer)() }

    Dispatcher.instance?.let {
        it.dispatchHighPriority(UpdateCoinPricesAction())
    }

    // Only wallet groups whose coin matches the selected network (mainnet or testnet) are
    // reingested.
    val coinTypes = if (!state.testNetSelected) {
        listOf(Bitcoin.shortCode, Ethereum.shortCode)
    } else {
        listOf(TestBitcoin.shortCode, TestEthereum.shortCode)
    }

    // Any action other than these two types fails the cast below.
    val deviceGroupIds = if (action is ForceIngestDeviceGroupsAction) {
        action.deviceGroupIds
    } else {
        listOf((action as ForceIngestDeviceGroupAction).deviceGroupId)
    }
    deviceGroupIds.forEach { deviceGroupId ->
        val walletGroups = state.walletGroups?.filter { walletGroup ->
            walletGroup.deviceGroupId == deviceGroupId && coinTypes.contains(walletGroup.coinType)
        } ?: emptyList()
        walletGroups.forEach { walletGroup ->
            val activeWalletAccounts =
                walletGroup.walletAccounts.filter(WalletAccount::active).toMutableList()
            // Active accounts held inside account collections are processed along with the group's
            // direct accounts.
            activeWalletAccounts.addAll(walletGroup.walletAccountCollections.flatMap { collection ->
                collection.walletAccounts
            }.filter(WalletAccount::active))
            activeWalletAccounts.forEach { walletAccount ->
                // force server to reingest the account
                reducer.vaultApiClient.postForceIngestWalletAccount(walletAccount.id, true)

                // get latest tx
                val transactions = reducer.vaultApiClient.getWalletAccountTransactions(walletAccount.id).first

                // get latest wallet account
                val latestWalletAccount = reducer.vaultApiClient.getWalletAccount(walletAccount.id).first

                // overwrite
                val walletAccounts =
                    (state.walletAccounts?.filterNot { it.id == walletAccount.id }
                        ?: emptyList()) + latestWalletAccount
                // Replaces this account's transaction list with stubs of the freshly fetched
                // transactions, leaving other accounts' entries unchanged.
                val transactionsMap = state.transactions.toMutableMap().apply {
                    put(walletAccount.id, transactions.map { it.stub })
                }
                // `state` is reassigned after each account, so later accounts and the balance call
                // below build on the updated copy.
                state = state.copy(
                    walletAccounts = walletAccounts,
                    transactions = transactionsMap
                )
            }
            // get wallet group balance
            val walletBalances = state.walletBalances?.toMutableMap()
                ?: mutableMapOf()
            // The balance lookup receives the state that already holds this group's refreshed
            // accounts.
            val balances = walletGroupBalanceMap(reducer.vaultApiClient, walletGroup.id, state)
            // Map `+` lets the new balances overwrite entries with the same keys.
            state = state.copy(walletBalances = walletBalances + balances)
        }
    }

    // Cosigning groups are appended after regular groups; if both fetches return null, wallet
    // groups become an empty list rather than the previous value.
    val walletGroups = walletGroupsD.await()?.toMutableList() ?: mutableListOf<WalletGroup>()
    cosigningWalletGroupsD.await()?.let {
        walletGroups += it
    }
    // The second element of the pair is always null.
    return state.copy(
        buyBitcoinTxHistory = purchaseHistoryD.await() ?: state.buyBitcoinTxHistory,
        repeatBuyOrders = repeatBuyOrdersD.await() ?: state.repeatBuyOrders,
        deviceGroups = deviceGroupsD.await() ?: state.deviceGroups,
        user = userD.await() ?: state.user,
        walletGroups = walletGroups
    ) to null
}
