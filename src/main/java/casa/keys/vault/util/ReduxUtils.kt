/*
 * Helpers built on the global redux Dispatcher: nullable shortcuts to the app state and its
 * composite views, a merge of a full-load state, and background refreshes that pull balances,
 * transactions, wallet accounts and recovery resets from the vault API. The refresh functions
 * return at once and launch IO coroutines under a SupervisorJob, each inside a
 * VaultAuthContextElement carrying the api token. They compare fetched data against the
 * CasaReduxState snapshot they were given and dispatch actions only for values that differ,
 * logging exceptions instead of rethrowing them. Smaller helpers merge the two wallet group lists,
 * pick a wallet group for a coin and network, and look up a device group by id.
 */
package casa.keys.vault.util

import casa.keys.vault.VaultApiClient
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.safeMessage
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.MultiBalanceChangeAction
import casa.keys.vault.redux.impl.action.TransactionsUpdateAction
import casa.keys.vault.redux.impl.action.UpdateRecoveryDataResetsAction
import casa.keys.vault.redux.impl.action.WalletAccountUpdateAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.ReduxComposite
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.toolbox.VaultAuthContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared logger for the whole file; failures in the background refreshes end up here rather than
 * reaching any caller.
 */
val logger: Logger = LoggerFactory.getLogger("ReduxUtils")

/**
 * Safe cast: a dispatcher whose state is not a CasaReduxState yields null instead of throwing.
 */
val Dispatcher.appState: CasaReduxState?
    get() = this.reduxState as? CasaReduxState

/**
 * Reads through Dispatcher.instance, so it is null until a dispatcher instance exists.
 */
val appState: CasaReduxState?
    get() = Dispatcher.instance?.appState

/**
 * This accessor and each one below follow the same chain of instance, CasaReduxState, then
 * composite(); a null at any link makes the result null, so callers must handle null.
 */
val Dispatcher.Companion.composite: ReduxComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()
    }

val Dispatcher.Companion.walletGroupComposite: ReduxComposite.WalletListComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.walletListComposite
    }

val Dispatcher.Companion.keysetComposite: ReduxComposite.KeysetComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.keysetComposite
    }

val Dispatcher.Companion.transactionComposite: ReduxComposite.TransactionComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.transactionComposite
    }

val Dispatcher.Companion.walletAccountComposite: ReduxComposite.WalletAccountComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.walletAccountComposite
    }

val Dispatcher.Companion.deviceStatusComposite: ReduxComposite.DeviceStatusComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.deviceStatusComposite
    }

val Dispatcher.Companion.currencyComposite: ReduxComposite.CurrencyComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.currencyComposite
    }

val Dispatcher.Companion.subAccountComposite: ReduxComposite.SubAccountComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.subAccountComposite
    }

val Dispatcher.Companion.accountExpirationComposite: ReduxComposite.AccountExpirationComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.accountExpirationComposite
    }

val Dispatcher.Companion.balanceComposite: ReduxComposite.BalanceComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.balanceComposite
    }

val Dispatcher.Companion.buyBitcoinComposite: ReduxComposite.BuyBitcoinComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.buyBitcoinComposite
    }

val Dispatcher.Companion.appUpdateComposite: ReduxComposite.AppUpdateComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.appUpdateComposite
    }

val Dispatcher.Companion.appStatusComposite: ReduxComposite.AppStatusComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.appStatusComposite
    }

val Dispatcher.Companion.twoFaComposite: ReduxComposite.TwoFaComposite?
    get() = instance?.appState?.let { appState ->
        appState.composite()?.twoFaComposite
    }

/**
 * Only the listed fields are taken from fullLoadState; walletGroups, walletBalances, deviceGroups
 * and every other field keep this state's values. A null in fullLoadState replaces the existing
 * value rather than being skipped.
 */
fun CasaReduxState.mergeFullLoadReduxState(fullLoadState: CasaReduxState): CasaReduxState {
    return this.copy(
        walletAccounts = fullLoadState.walletAccounts,
        transactions = fullLoadState.transactions,
        recoveryHealthChecks = fullLoadState.recoveryHealthChecks,
        recoveryDataResets = fullLoadState.recoveryDataResets,
        buyBitcoinTxHistory = fullLoadState.buyBitcoinTxHistory,
        bioInfo = fullLoadState.bioInfo,
        debitCardInfo = fullLoadState.debitCardInfo,
        minFeeRateTestnet = fullLoadState.minFeeRateTestnet,
        appCoinStr = fullLoadState.appCoinStr
    )
}

/**
 * Launches one coroutine per wallet group on a new scope and returns immediately; a null
 * walletGroups launches nothing. Differences are judged against the currentAppState snapshot
 * passed in, not the state at the time each fetch completes.
 */
fun dispatchAllBalanceUpdates(
    currentAppState: CasaReduxState,
    vaultApiClient: VaultApiClient,
    walletGroups: List<WalletGroup>?,
    apiToken: String
) {
    // Because of the SupervisorJob, one failing group's coroutine does not cancel the others.
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    walletGroups?.forEach { walletGroup ->
        scope.launch(Dispatchers.IO) {
            withContext(VaultAuthContextElement(apiToken)) {
                try {
                    val balanceMap = walletGroupBalanceMap(vaultApiClient, walletGroup.id, currentAppState)
                    // An empty map means nothing changed, so nothing is dispatched. The dispatch
                    // is also skipped if no Dispatcher instance exists.
                    if (!balanceMap.isEmpty()) {
                        Dispatcher.instance?.dispatch(MultiBalanceChangeAction(balanceMap))
                    }
                } catch (e: Exception) {
                    // The wallet group is appended so the failing group can be told apart in the
                    // log.
                    logger.error(e.safeMessage + "->" + walletGroup, e)
                }
            }
        }
    }
}

/**
 * Builds a diff in which only balances that differ from currentAppState.walletBalances are
 * included, keyed by group id, account id or collection id. If walletBalances is null, every entry
 * counts as changed. Example: if group g1's total is unchanged but account a1's differs, the
 * result is {a1: newBalance}.
 */
suspend fun walletGroupBalanceMap(
    vaultApiClient: VaultApiClient,
    walletGroupId: String,
    currentAppState: CasaReduxState
): Map<String, WalletBalance> {
    // Only the first component of the response is used.
    val balance = vaultApiClient.getWalletGroupBalanceSummary(walletGroupId).first
    val updateMap = mutableMapOf<String, WalletBalance>()

    if (currentAppState.walletBalances?.get(walletGroupId) != balance.total) {
        updateMap[walletGroupId] = balance.total
    }

    // Inside the lambda, balance shadows the summary and means the per-account value.
    balance.balanceByAccountId.forEach { (id, balance) ->
        if (currentAppState.walletBalances?.get(id) != balance) {
            updateMap[id] = balance
        }
    }

    // The "primary" collection is stored under a key prefixed with the wallet group id
    balance.balanceByCollectionId.forEach { (id, balance) ->
        if (id != "primary" && currentAppState.walletBalances?.get(id) != balance) {
            updateMap[id] = balance
        } else if (id == "primary" && currentAppState.walletBalances?.get("${walletGroupId}_$id") != balance) {
            // Example: for group g1, collection primary is compared and stored under g1_primary,
            // while a collection c7 goes under c7.
            updateMap["${walletGroupId}_$id"] = balance
        }
    }
    return updateMap
}

fun dispatchAllWalletAccountAndTransactionActionsForAllWalletGroups(
    currentAppState: CasaReduxState,
    dispatcher: Dispatcher,
    vaultApiClient: VaultApiClient,
    apiToken: String
) {
    val scope by lazy {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    // A null walletGroups skips the per-group work, but the recovery reset fetch below still runs.
    currentAppState.walletGroups?.forEach { walletGroup ->
        dispatchAllWalletAccountAndTransactionActions(
            scope,
            apiToken,
            walletGroup,
            vaultApiClient,
            currentAppState,
            dispatcher
        )
    }

    // Runs concurrently with the per-group coroutines, so its dispatch has no fixed order relative
    // to theirs.
    scope.launch(Dispatchers.IO) {
        withContext(VaultAuthContextElement(apiToken)) {
            try {
                val recoveryDataResets = vaultApiClient.getRecoveryDataResets().first
                dispatcher.dispatch(UpdateRecoveryDataResetsAction(recoveryDataResets))
            } catch (e: Exception) {
                logger.error(e.safeMessage, e)
            }
        }
    }
}

/**
 * Launches one coroutine that refreshes the group's accounts one after another. The try sits
 * inside the loop, so a failure for one account is logged and the loop moves on to the next.
 */
fun dispatchAllWalletAccountAndTransactionActions(
    scope: CoroutineScope,
    apiToken: String,
    walletGroup: WalletGroup,
    vaultApiClient: VaultApiClient,
    currentAppState: CasaReduxState,
    dispatcher: Dispatcher
) {
    scope.launch(Dispatchers.IO) {
        withContext(VaultAuthContextElement(apiToken)) {

            val walletAccounts = walletGroup.walletAccounts

            // Flattens the accounts of every collection so that sub-accounts are refreshed along
            // with the top-level accounts.
            val subAccounts = ArrayList<WalletAccount>().apply {
                walletGroup.walletAccountCollections.forEach {
                    this.addAll(it.walletAccounts)
                }
            }

            // Newest accounts by creation time are refreshed first.
            val allAccounts = (walletAccounts + subAccounts).sortedByDescending { it.createdAt.millis }

            allAccounts.forEach { walletAccount ->
                try {
                    val txs = vaultApiClient.getWalletAccountTransactions(walletAccount.id).first

                    // An account with no entry in state compares as an empty list.
                    val currentTxStubs = currentAppState.transactions[walletAccount.id] ?: emptyList()
                    val newTxStubs = txs.map { it.stub }

                    // Set comparison ignores order and duplicates, so the same stubs in a
                    // different order dispatch nothing.
                    if (currentTxStubs.toHashSet() != newTxStubs.toHashSet()) {
                        dispatcher.dispatch(TransactionsUpdateAction(walletAccount.id, newTxStubs))
                    }

                    // The account is fetched even when its transactions are unchanged. It is
                    // dispatched when it is missing locally or softEquals reports a difference.
                    val newWalletAccount = vaultApiClient.getWalletAccount(walletAccount.id).first
                    val localWalletAccountFromState = currentAppState.walletAccountFromId(walletAccount.id)
                    if (localWalletAccountFromState == null || !newWalletAccount.softEquals(
                            localWalletAccountFromState
                        )
                    ) {
                        dispatcher.dispatch(WalletAccountUpdateAction(newWalletAccount))
                    }

                    // Caching runs in its own coroutine so the account loop does not wait for it.
                    // When repository is null, nothing is cached.
                    repository?.let { repository ->
                        scope.launch(Dispatchers.IO) {
                            newWalletAccount.keys?.forEach { key ->
                                key.device?.apply {
                                    this.xpub?.let { xpub ->
                                        this.id?.let { deviceId ->
                                            val keyName = BitcoinAddressLogic.keyNameXPub(deviceId)
                                            if (repository.getString(keyName) == null) {
                                                logger.debug("xpub for deviceId:$deviceId is null. saving xpub")
                                                repository.save(keyName, xpub)
                                            }
                                        }
                                    }
                                }
                            }

                            // This runs once per account, but the null check means only the first
                            // save for the group sticks. If deviceGroup or its
                            // expectedLocationTypes is null, nothing is saved and the next refresh
                            // checks again.
                            val sigCountKey = BitcoinAddressLogic.keyNameWalletGroupSigCount(walletGroup.id)
                            if (repository.getNum(sigCountKey) == null) {
                                walletGroup.deviceGroup?.expectedLocationTypes?.size?.let { size ->
                                    logger.debug("num sigs for wallet group: ${walletGroup.id} was null.  saving $size")
                                    repository.save(sigCountKey, size.toBigDecimal())
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                }
            }
        }
    }
}

/**
 * Returns the same instance when nothing changed, otherwise a copy with a new map. Unlike the set
 * check above, this uses ordered list equality, so a reordered list produces a new state. A
 * missing entry differs from any list, even an empty one.
 */
fun updateTransactionState(
    originalState: CasaReduxState,
    walletAccountId: String,
    txs: List<CasaTx.Transaction>
): CasaReduxState {
    val jobTxs = originalState.transactions[walletAccountId]
    return if (jobTxs != txs.map { it.stub }) {
        val newMap = originalState.transactions.toMutableMap()
        newMap[walletAccountId] = txs.map { it.stub }
        originalState.copy(transactions = newMap)
    } else {
        originalState
    }
}

/**
 * Both fetches run concurrently. A failure in either is thrown from its await to the caller. The
 * result lists own groups first, then cosigning groups.
 */
suspend fun VaultApiClient.getCombinedWalletGroups(): List<WalletGroup> = supervisorScope {
    val wgsD = async { getWalletGroups().first }
    val cosigningWgsD = async { getCosigningWalletGroups().first }
    wgsD.await() + cosigningWgsD.await()
}

/**
 * On testnet the coin is mapped: Ethereum and TestEthereum match TestEthereum's short code, and
 * any other coin matches TestBitcoin's. On mainnet the short code must match exactly. For example,
 * Ethereum on testnet returns the first group whose coinType is TestEthereum.shortCode.
 */
fun List<DeviceGroup.WalletGroup>.firstOrNullForCoin(coin: Coin, testNetSelected: Boolean): DeviceGroup.WalletGroup? {
    return firstOrNull {
        if (testNetSelected) {
            when (coin) {
                Ethereum, TestEthereum -> {
                    it.coinType == TestEthereum.shortCode
                }
                else -> {
                    it.coinType == TestBitcoin.shortCode
                }
            }
        } else {
            it.coinType == coin.shortCode
        }
    }
}

/**
 * Returns null when deviceGroups is null or has no match; if ids repeat, the first match wins.
 */
fun CasaReduxState.deviceGroupForId(deviceGroupId: String): DeviceGroup? {
    return deviceGroups?.firstOrNull { it.id == deviceGroupId }
}
