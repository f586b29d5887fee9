/*
 * Refreshes the whole keyset view in one pass. It starts most remote and local fetches at once on
 * the IO dispatcher, waits for them, and merges the results into the cached CasaReduxState. A
 * fetch that yields null falls back to the cached value for most fields. Along the way it writes
 * flags to the repository and dispatches balance, token and inheritance actions through the shared
 * Dispatcher. If any step throws, it keeps the cached state and only reloads the stored debit card
 * and bio info for a known user.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.deviceGroupWasSeenAsNotSetup
import casa.keys.vault.safeMessage
import casa.keys.vault.model.CoinsResponse
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.sendwyre.DebitCardInfo
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.CasaReduxStore
import casa.keys.vault.redux.impl.action.UpdateCloudMessagingTokenAction
import casa.keys.vault.redux.impl.action.UpdateInheritanceStatusAction
import casa.keys.vault.redux.impl.action.UserAcquiredAction
import casa.keys.vault.redux.impl.composite.deviceGroupIsSetup
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.safeAsync
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.util.dispatchAllBalanceUpdates
import casa.keys.vault.util.dispatchAllWalletAccountAndTransactionActionsForAllWalletGroups
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import org.joda.time.DateTime

/**
 * Returns the merged state paired with a null action on every path. The xpub check is started with
 * async on the receiver scope and is not awaited here. The state is expected to be a
 * CasaReduxState.
 */
@Suppress("ComplexMethod", "ReturnCount", "LongMethod")
internal suspend fun CoroutineScope.loadKeysetData(
        state: ReduxState,
        reducer: KeysetDataLoadReducer,
        action: Action,
        token: String
): Pair<ReduxState, Action?> {

    // Any exception in the load lands in the catch branch below, so a failed load never replaces
    // the cached state with partial results.
    try {
        val castState = state as CasaReduxState

        //
        //  Launch all data fetching in parallel
        //

        val userD = safeAsync(Dispatchers.IO) { reducer.fetchUser() }
        val userCommerceD = safeAsync(Dispatchers.IO) { reducer.fetchUserCommerce() }
        val buyBitcoinTxsD = safeAsync(Dispatchers.IO) { fetchBuyBitcoinTxs(reducer) }
        val repeatBuyOrdersD = safeAsync(Dispatchers.IO) { reducer.fetchRepeatBuyOrders() }
        // Like the other loads, this uses safeAsync, and a null result keeps the cached value.
        val recoveryHealthChecksD = safeAsync(Dispatchers.IO) { fetchRecoveryHealthChecks(reducer) }
        val bitcoinPriceD = safeAsync(Dispatchers.IO) { fetchBitcoinPrice(reducer) }
        val appStatusD = safeAsync(Dispatchers.IO) { fetchApplicationStatus(reducer) }

        val walletGroupsD = safeAsync(Dispatchers.IO) { reducer.fetchWalletGroups() }
        val cosigningWalletGroupsD = safeAsync(Dispatchers.IO) { fetchCosigningWalletGroups(reducer) }

        val sendWyreAccountD = safeAsync(Dispatchers.IO) { reducer.fetchSendWyreAccount() }
        // If the cached state already holds an account, the limits are fetched remotely. Otherwise
        // they are read back through the reducer from what the state or store already holds.
        val sendWyreAccountLimitsD = castState.sendWyreAccount?.let {
            safeAsync(Dispatchers.IO) { reducer.fetchSendWyreAccountLimits() }
        } ?: safeAsync(Dispatchers.IO) { reducer.readSendWyreAccountLimits(state) }

        // coroutineScope suspends until launchSendWyreLimits and its children finish. The load
        // waits here while the fetches started above keep running.
        castState.bioInfo?.let { bioInfo ->
            coroutineScope { launchSendWyreLimits(reducer, bioInfo) }
        }

        //
        //  Some data requires combining the above together once retrieved
        //

        //
        //  Compose the full list
        //

        val receivedWalletGroups = walletGroupsD.await()?.toMutableList() ?: mutableListOf()
        // Cosigning groups are appended after the fetched groups. If a fetch returns null, it adds
        // nothing, so two null results give an empty list.
        val cosigningWalletGroups = cosigningWalletGroupsD.await()
        cosigningWalletGroups?.let { receivedWalletGroups.addAll(it) }
        val walletGroups = receivedWalletGroups

        //
        //  Load balances and transactions for each group
        //

        val getBaseWalletAccountBalancesD = mutableListOf< Deferred<WalletAccount?> >()
        // Both maps are filled as side effects of the loaders started below. They are read only
        // after those deferreds are awaited.
        val baseWalletAccountBalances = mutableMapOf< String, CoinsResponse >()
        val getGroupTransactionsD = mutableListOf< Deferred< * > >()
        val groupTransactions = mutableMapOf< String, WalletBalance >()

        // Only the first account of each group counts as its base account. A group with no
        // accounts, or with a null first id, still gets its group balance load.
        walletGroups.forEach { group ->
            val baseWalletAccount = group.walletAccounts.firstOrNull()
            baseWalletAccount?.id?.let {
                val getWalletAccountBalanceD = safeAsync(Dispatchers.IO) {
                    loadWalletAccount(baseWalletAccountBalances, it, reducer)
                }
                getBaseWalletAccountBalancesD.add(getWalletAccountBalanceD)
            }

            val loadGroupTransactionsD = safeAsync(Dispatchers.IO) {
                loadWalletGroupBalances(groupTransactions, reducer, group, state)
            }
            getGroupTransactionsD.add(loadGroupTransactionsD)
        }

        //
        //  Load the latest balance received for base wallet accounts
        //

        val walletAccounts = castState.walletAccounts?.toMutableList() ?: mutableListOf()
        // Each fresh account replaces the cached one with the same id, or is appended if none
        // matches. For example, cached [A, B] with a fresh B' becomes [A, B'], and a replaced
        // account moves to the end.
        getBaseWalletAccountBalancesD.forEach { walletAccountBalanceD ->
            val walletAccountBalance = walletAccountBalanceD.await()
            walletAccounts.find { it.id == walletAccountBalance?.id }?.let { oldValue ->
                walletAccounts.remove(oldValue)
            }
            walletAccountBalance?.let { walletAccounts.add(it) }
        }

        //
        //  Compose new user object
        //
        val user = userD.await() ?: castState.user

        // The user falls back to the cached user, so a failed user fetch never counts as a tier
        // change. The vault transfer flag is set only when the cached user had a tier, the tier
        // differs, and the cached user is not on the Keyshield tier.
        castState.user?.tier?.let { oldTier ->
            if (
                user?.tier != oldTier &&
                    !castState.user.isKeyshieldTier()
            ) {
                reducer.repository.save(
                        "should_show_vault_transfer_cta",
                        true
                )
            }
        }

        // This fires on any tier difference, including a downgrade. It needs a cached user, so the
        // first load after sign-in, with no cached user, is not treated as an upgrade.
        if (user?.tier != castState.user?.tier) {
            if (castState.user != null) {
                reducer.repository.remove("shown_welcome")
                reducer.repository.save(
                        "has_been_upgraded",
                        true
                )
            }
        }

        //
        //  Pull stored data from store
        //

        val debitCardInfoJson = reducer.safeStore.get(
                CasaReduxStore.keyForDebitCardInfo(
                        user?.id ?: ""
                )
        )
        // An absent store entry gives null. That null is copied into the state below, so cached
        // debit card info is cleared, not kept.
        val debitCardInfo = debitCardInfoJson?.let {
            JsonParser.deserialize(it, DebitCardInfo::class) as DebitCardInfo
        }

        val sendWyreBioInfoJson = reducer.safeStore.get(
                CasaReduxStore.keyForBioInfo(
                        user?.id ?: ""
                )
        )
        val sendWyreBioInfo = sendWyreBioInfoJson?.let {
            JsonParser.deserialize(it, SendWyreBioInfo::class) as SendWyreBioInfo
        }

        //
        //  Remember the device groups that were seen as not set up
        //

        val (deviceGroups, deviceGroupLocalDevices) = reducer.fetchDeviceGroups(castState)
        // Each group not set up for the current user is recorded under its own id. The flag is
        // only ever written as true here, never reset.
        deviceGroups?.let { groups ->
            groups.filter {
                !deviceGroupIsSetup(it, user)
            }.forEach {
                reducer.repository.save(deviceGroupWasSeenAsNotSetup(it.id), true)
            }
        }

        // The check runs concurrently, and its result is discarded.
        deviceGroups.let { groups ->
            async {
                checkXPubRegen(reducer, groups)
            }
        }

        //
        //  Await and set statuses in state as they complete
        //

        val updatedBuyBitcoinTxs = buyBitcoinTxsD.await() ?: castState.buyBitcoinTxHistory
        // A null fetch keeps the cached history and orders.
        val updatedRepeatBuyOrders = repeatBuyOrdersD.await() ?: castState.repeatBuyOrders

        val appStatus = appStatusD.await()
        val updatedSendWyreAccount = sendWyreAccountD.await() ?: castState.sendWyreAccount
        val updatedSendWyreAccountLimits = sendWyreAccountLimitsD.await() ?: castState.sendWyreAccountLimits

        //
        //  Block on transactions and fiat prices
        //

        getGroupTransactionsD.awaitAll()
        // awaitAll guarantees that groupTransactions is complete before it is merged into the
        // state.
        KeysetDataLoadReducer.logger.debug("fiatPrices: ${bitcoinPriceD.await()}")

        val processedUserCommerce = userCommerceD.await()

        // With no app status, buying stays enabled.
        val allowBuyBtc = appStatus?.allowBuyBtc ?: true
        // The current time becomes the limits timestamp on every successful load.
        val nextHourTime = DateTime.now()

        //  feeEstimates
        val minFeeRate = appStatus?.minFeeRate ?: castState.minFeeRate
        val minFeeRateTestnet = appStatus?.minFeeRateTestnet ?: castState.minFeeRateTestnet
        // Unlike the minimum fee rates, these have no cached fallback, so a missing app status
        // sets them to null.
        val suggestedBtcFeeRate = appStatus?.suggestedBtcFeeRate
        val feeEstimates = appStatus?.feeEstimates

        //  Update with any new fiat prices
        val updatedFiatPrices = bitcoinPriceD.await()
                ?: castState.fiatPrices

        //  Recovery Health Checks
        val recoveryHealthChecks = recoveryHealthChecksD.await() ?: castState.recoveryHealthChecks

        // With map +, the fresh entries win on a shared key. For example, cached {g1: x, g2: y}
        // plus fresh {g2: z} gives {g1: x, g2: z}. userCommerceInfo also has no fallback.
        val updatedState = castState.copy(
                user = user,
                userCommerceInfo = processedUserCommerce,
                deviceGroups = deviceGroups,
                walletGroups = walletGroups,
                walletAccounts = walletAccounts,
                deviceGroupDevices = deviceGroupLocalDevices,
                recoveryHealthChecks = recoveryHealthChecks,
                buyBitcoinTxHistory = updatedBuyBitcoinTxs,
                repeatBuyOrders = updatedRepeatBuyOrders,
                fiatPrices = updatedFiatPrices,
                buyBitcoinEnabled = allowBuyBtc,
                walletBalances = (castState.walletBalances ?: emptyMap()) + groupTransactions,
                walletCoins = castState.walletCoins + baseWalletAccountBalances,
                bioInfo = sendWyreBioInfo,
                debitCardInfo = debitCardInfo,
                sendWyreAccount = updatedSendWyreAccount,
                sendWyreAccountLimits = updatedSendWyreAccountLimits,
                sendWyreAccountLimitsCreatedAt = nextHourTime,
                minFeeRate = minFeeRate,
                minFeeRateTestnet = minFeeRateTestnet,
                suggestedBtcFeeRate = suggestedBtcFeeRate,
                feeEstimates = feeEstimates
        )

        //
        //  Balance updates
        //

        Dispatcher.instance?.let {
            // The previous walletGroups from the cached state are passed here, not the newly
            // composed list.
            dispatchAllBalanceUpdates(
                    updatedState,
                    reducer.vaultApiClient,
                    castState.walletGroups,
                    token
            )
        }

        // Per-group account and transaction actions are dispatched only once the cached state has
        // been loaded.
        if (hasLoadedCachedState) {
            Dispatcher.instance?.let {
                dispatchAllWalletAccountAndTransactionActionsForAllWalletGroups(
                        updatedState,
                        it,
                        reducer.vaultApiClient,
                        token
                )
            }
        }

        //  Push Notification Token
        Dispatcher.instance?.dispatch(UpdateCloudMessagingTokenAction())

        //  Keyshield Inheritance Status
        Dispatcher.instance?.dispatch(UpdateInheritanceStatusAction())

        updatedState.let {
            // When the composite can't be built, both reminder flags are saved as false.
            val shouldShowSetupNotifications =
                    it.composite()?.keysetComposite?.shouldShowKeyshieldSetupNotifications() ?: false
            reducer.repository.save("set_up_reminder", shouldShowSetupNotifications)

            val shouldShowFundingNotifications =
                    it.composite()?.balanceComposite?.shouldShowKeyshieldFundNotifications() ?: false
            reducer.repository.save("funding_reminder", shouldShowFundingNotifications)
        }

        return Pair(updatedState, null)

    } catch (e: Exception) {
        KeysetDataLoadReducer.logger.info("handling...")
        KeysetDataLoadReducer.logger.error(e.safeMessage, e)
        val castState = state as CasaReduxState

        // The user comes from a UserAcquiredAction if that is the action, otherwise from the
        // cache. With neither, the state is returned unchanged.
        val user = if (action is UserAcquiredAction) {
            action.user
        } else if (castState.user == null) {
            return Pair(state, null)
        } else {
            castState.user
        }

        val debitCardInfoJson = reducer.safeStore.get(
                CasaReduxStore.keyForDebitCardInfo(
                        user.id
                )
        )
        val debitCardInfo = debitCardInfoJson?.let {
            JsonParser.deserialize(it, DebitCardInfo::class) as DebitCardInfo
        }

        val sendWyreBioInfoJson = reducer.safeStore.get(
                CasaReduxStore.keyForBioInfo(
                        user.id
                )
        )
        val sendWyreBioInfo = sendWyreBioInfoJson?.let {
            JsonParser.deserialize(it, SendWyreBioInfo::class) as SendWyreBioInfo
        }

        // Only these two fields change. All other cached fields are kept as they were.
        return Pair(
                castState.copy(
                        bioInfo = sendWyreBioInfo,
                        debitCardInfo = debitCardInfo
                ),
                null
        )
    }
}
