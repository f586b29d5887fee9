/*
 * Forces a server-side re-ingest of one wallet account, then rebuilds the redux state from fresh
 * loads. Purchase history and repeat buy orders start loading first, the balance, tx list and
 * account loads start after the ingest call, and all of them are awaited before one state copy is
 * returned.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.safeAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal suspend fun CoroutineScope.forceIngestWalletAccountCoroutine(
    reducer: ForceIngestReducer,
    action: ForceIngestWalletAccountAction,
    reduxState: CasaReduxState
): Pair<CasaReduxState, Nothing?> {

    // These two loads run alongside the ingest call and are awaited only at the end.
    val prevTxStubsD = safeAsync(Dispatchers.IO) { PurchaseHistoryLoader(reducer).load() }
    val prevRepeatBuyOrderD = safeAsync(Dispatchers.IO) { RepeatBuyOrdersLoader(reducer).load() }
    val customUTXOStub = reducer.vaultApiClient.postForceIngestWalletAccount(
        action.walletAccountId,
        action.currentAddressOnly
    )

    ForceIngestReducer.logger.debug("forceIngestResponse: ${customUTXOStub.responseCode}")
    // A 201 response marks new txs, and the tx count check below can still set the flag.
    action.foundNewTx = customUTXOStub.responseCode == 201

    val walletGroupId = reduxState.walletAccountOneToManyIds(action.walletAccountId).walletGroupId

    val balanceD = safeAsync(Dispatchers.IO) { WalletGroupBalanceSummaryLoader(reducer, walletGroupId, reduxState).load() }

    val txStubs = reduxState.transactions[action.walletAccountId]
    // An account with no stored entry counts as zero txs.
    val prevTxCount = txStubs?.size ?: 0

    val txsD = safeAsync(Dispatchers.IO) { TxListLoader(reducer, action).load() }

    val walletAccountD = safeAsync(Dispatchers.IO) { WalletAccountLoader(reducer, action).load() }

    val newBalancesMap = reduxState.walletBalances?.toMutableMap() ?: mutableMapOf()
    // Fetched balances overwrite entries with the same key, and a null result keeps the existing
    // map.
    newBalancesMap += balanceD.await() ?: emptyMap()

    val newTxMap = reduxState.transactions.toMutableMap()
    val txs = txsD.await()

    // A missing tx list or a changed tx count also counts as new txs
    action.foundNewTx = !(!action.foundNewTx && txs?.first?.size == prevTxCount)

    // A null tx list keeps the account's stored txs.
    txs?.first?.let { list -> newTxMap[action.walletAccountId] = list.map { it.stub } }

    val walletAccount = walletAccountD.await()?.first

    val walletAccounts = reduxState.walletAccounts ?: listOf()
    val newWalletAccounts: MutableList<WalletAccount?> =
        walletAccounts.toMutableList()
    // The old entry is dropped so the fetched account is appended last. A null fetch appends null,
    // which filterNotNull removes.
    newWalletAccounts.removeAll { it?.id == walletAccount?.id }
    newWalletAccounts += walletAccount

    val prevStubs = prevTxStubsD.await()
    val prevRepeatBuyOrders = prevRepeatBuyOrderD.await()

    val newState = reduxState.copy(
        walletAccounts = newWalletAccounts.filterNotNull(),
        transactions = newTxMap,
        buyBitcoinTxHistory = prevStubs ?: reduxState.buyBitcoinTxHistory,
        repeatBuyOrders = prevRepeatBuyOrders ?: reduxState.repeatBuyOrders,
        walletBalances = newBalancesMap
    )
    // The second value is always null.
    return newState to null
}
