/*
 * Saves a redux state by splitting it into a core entry, with the large sections and secrets
 * cleared, plus separate data-store entries for device groups, wallet groups, wallet accounts,
 * transactions, buy history and fiat prices, and per-user safe-store entries for card and bio
 * info. Section writes run at the same time as IO-dispatched async tasks gathered in one list, and
 * all of them are awaited before the elapsed time is logged. A null section removes its old key
 * instead of being written.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.safeLet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.joda.time.DateTimeUtils

/**
 * A state that is not a CasaReduxState fails its cast with ClassCastException. Device and wallet
 * groups are filtered to the current user, and if safeLet yields null (for example, when there is
 * no user) the unfiltered list is used instead.
 */
internal suspend fun CasaReduxStore.persistState(scope: CoroutineScope, reduxState: ReduxState) {
    val now = DateTimeUtils.currentTimeMillis()
    // Every async write is added here so that none is still running when the function returns.
    val tasks = mutableListOf<Deferred<*>>()
    // The core entry is written on every call and has no removal branch.
    tasks.add(scope.async(Dispatchers.IO) { persistCore(reduxState) })
    // smart cast for the state-specific properties below
    reduxState as CasaReduxState
    // keeps the device groups the user owns
    (safeLet(reduxState.deviceGroups, reduxState.user, DeviceGroupsForUser) ?: reduxState.deviceGroups)
        ?.let { deviceGroups -> tasks.add(scope.async(Dispatchers.IO) { persistDeviceGroups(deviceGroups) }) }
        ?: run { dataStore.remove("redux_state.devicegroups") }
    // keeps the wallet groups the user owns or signs for in their device group
    val walletGroupsFilter = { walletGroups: List<WalletGroup>, user: User ->
        walletGroups.filter { group ->
            group.userId == user.id ||
                group.deviceGroup?.deviceGroupPermissions?.any { it.signingUserId == user.id } == true
        }
    }
    (safeLet(reduxState.walletGroups, reduxState.user, walletGroupsFilter) ?: reduxState.walletGroups)
        ?.let { walletGroups -> tasks.add(scope.async(Dispatchers.IO) { persistWalletGroups(walletGroups) }) }
        ?: run { dataStore.remove("redux_state.walletgroups") }
    // Wallet accounts are not filtered by user and are stored under the callstacks key.
    reduxState.walletAccounts
        ?.let {walletAccounts -> tasks.add(scope.async(Dispatchers.IO) { persistCallStacks(walletAccounts) })}
        ?: run { dataStore.remove("redux_state.callstacks") }
    // The transactions map is non-null, so it is always written, even when empty.
    tasks.add(scope.async(Dispatchers.IO) { persistTransactions(reduxState.transactions) })
    reduxState.buyBitcoinTxHistory?.let{ buyBitcoinTxHistory ->
        tasks.add(scope.async(Dispatchers.IO) { persistButteriest(buyBitcoinTxHistory) } )
    } ?:  run { dataStore.remove("redux_state.butteriest") }

    // Keys are turned into strings, outer keys by name and inner keys by shortCode. This write
    // runs on the calling coroutine, not in a task.
    conditionalDataStorePersist(
        "redux_state.Matrices",
        reduxState.fiatPrices.entries.associateBy({ it.key.name }, { prices ->
            prices.value.mapKeys {
                it.key.shortCode
            }
        }),
        "fiatPrices"
    )

    safeLet(
        reduxState.user,
        reduxState.debitCardInfo
    ) { user, debitCardInfo ->
        conditionalSafeStorePersist(debitCardInfo, CasaReduxStore.keyForDebitCardInfo(user.id))
        // Returning Unit keeps the lambda result non-null, so the elvis branch runs only when
        // safeLet itself yields null.
        Unit
    } ?: reduxState.user?.let {
        // If there is no card info, the entry under this user's id is deleted. If there is no
        // user, nothing is removed.
        safeStore.remove(CasaReduxStore.keyForDebitCardInfo(it.id))
    }

    safeLet(
        reduxState.user,
        reduxState.bioInfo
    ) { user, bioInfo ->
        conditionalSafeStorePersist(bioInfo, CasaReduxStore.keyForBioInfo(user.id))
        Unit
    } ?: reduxState.user?.let {
        // Bio info follows the same per-user removal rule as card info.
        safeStore.remove(CasaReduxStore.keyForBioInfo(it.id))
    }

    // await rethrows the failure of a write, and tasks after the first failing one are then not
    // awaited.
    tasks.forEach { it.await() } // wait for all writes
    CasaReduxStore.logger.debug("persist time: ${DateTimeUtils.currentTimeMillis() - now}ms")
}

/**
 * Takes the scope as receiver and passes it to persistState.
 */
internal suspend fun CoroutineScope.persistCasaState(reduxState: CasaReduxState, store: CasaReduxStore) =
    store.persistState(this, reduxState)

/**
 * The sections written under their own keys, the tokens (kept in the safe store) and the per-user
 * card and bio info are left out of the main entry.
 */
internal fun CasaReduxStore.persistCore(reduxState: ReduxState) = PersistReduxState(
    this,
    (reduxState as CasaReduxState).copy(
        deviceGroups = null,
        walletGroups = null,
        walletAccounts = null,
        transactions = emptyMap(),
        buyBitcoinTxHistory = null,
        fiatPrices = emptyMap(),
        apiToken = null,
        apiRefreshToken = null,
        bioInfo = null,
        debitCardInfo = null
    )
)()

/**
 * Each wrapper builds a persist command for one section and invokes it at once, so the write runs
 * on the caller's dispatcher.
 */
internal fun CasaReduxStore.persistDeviceGroups(deviceGroups: List<DeviceGroup>) = PersistDeviceGroups(this, deviceGroups)()

internal fun CasaReduxStore.persistWalletGroups(walletGroups: List<WalletGroup>) = PersistWalletGroups(this, walletGroups)()

internal fun CasaReduxStore.persistCallStacks(walletAccounts: List<WalletAccount>) = PersistWalletAccounts(this, walletAccounts)()

internal fun CasaReduxStore.persistTransactions(transactions: Map<String, List<CasaTx.TxStub>>) =
    PersistTransactions(this, transactions)()

internal fun CasaReduxStore.persistButteriest(buyBitcoinTxs: List<BuyBitcoinTx>) = PersistBuyBtcHistory(this, buyBitcoinTxs)()
