/*
 * View model for a vault keyset's transaction history screen, exposing Compose state holders that
 * the UI observes. Callers pass a device group id to setup, which stores it and calls
 * updateUiState. That method reads the Dispatcher's app state and composites to resolve the device
 * group state and wallet group. It then either builds a subaccount balance list or sets the
 * transfer and consolidate prompts and maps transactions. handleRefresh uses the same
 * subaccount-list flag to choose which force-ingest action to dispatch.
 */
package casa.keys.vault.viewmodel.transactions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf

import casa.keys.vault.R
import casa.keys.vault.safeLet
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.keysetLabelToTitleRes
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.getCoin
import casa.keys.vault.redux.impl.composite.walletGroupFromCoinAndDeviceGroupId
import casa.keys.vault.ui.components.util.getDeviceGroupIconRes
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.subAccountComposite
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.VaultTabViewModel

class VaultTransactionHistoryViewModel : TransactionListViewModel() {
    var deviceGroupId: String? = null

    var wg: WalletGroup? = null
    var isTeamSigning = false

    var deviceGroupState: DeviceGroupState? = null
    /**
     * wg is still null when this initializer runs, so walletGroup starts null until updateUiState
     * assigns the looked-up group.
     */
    var walletGroup: WalletGroup? = wg
    /**
     * At construction walletGroup is null, so this checks the id "" and updateUiState recomputes
     * it.
     */
    var canAdd: Boolean = Dispatcher.subAccountComposite?.canAddSubAccount(walletGroup?.id ?: "") ?: false

    val deviceGroup: MutableState<DeviceGroupUIModel?> = mutableStateOf(null)
    val subaccountList = mutableStateListOf<SubaccountItemData>()
    /**
     * Evaluated once at construction and never refreshed by updateUiState.
     */
    val showViewAssetsButton: Boolean? = Dispatcher.instance?.appState?.composite()?.balanceComposite?.balancesAreHidden()
    // True unless assets are hidden and no keyset has been temporarily un-hidden
    val areAssetsShownTemporarily: MutableState<Boolean> = mutableStateOf(Dispatcher.instance?.appState?.composite()?.deviceStatusComposite?.assetsHidden() != true
        || Dispatcher.instance?.appState?.tempUnHiddenDeviceGroupId != null)
    val showConsolidateUtxosButton = mutableStateOf(false)
    val showTransferArchivedBalance = mutableStateOf(false)
    var shouldShowSubaccountList: MutableState<Boolean> = mutableStateOf(false)
    val isAccountExpired = mutableStateOf(Dispatcher.instance?.appState?.composite()?.accountExpirationComposite
        ?.expirationState() == AccountExpirationLogic.AccountExpirationState.PostGracePeriod)
    val isReceiveEnabled = mutableStateOf(false)

    fun setup(deviceGroupId: String, wg: WalletGroup? = null, isTeamSigning: Boolean = false) {
        // Repeating setup with the same device group id and wallet group id returns early, so a
        // changed isTeamSigning alone does not trigger an update.
        if (this.deviceGroupId == deviceGroupId && this.wg?.id == wg?.id) return
        this.deviceGroupId = deviceGroupId
        this.wg = wg
        this.isTeamSigning = isTeamSigning
        updateUiState()
    }

    override fun updateUiState() {
        // Until cached state has loaded, only the loading flag changes and every other state
        // holder keeps its previous value.
        if (!hasLoadedCachedState) {
            isLoading.value = true
            return
        }

        isLoading.value = false

        deviceGroupState = deviceGroupId?.let {
            Dispatcher.keysetComposite?.deviceGroupState(it)
        }
        // Falls back to Bitcoin when no device group state resolves, and treats a missing testnet
        // flag as false.
        val coin = deviceGroupState?.deviceGroup?.let { it.getCoin(appState?.testNetSelected ?: false) } ?: Bitcoin
        // The wallet group is looked up from the device group id and coin, not taken from the wg
        // passed to setup.
        walletGroup = appState?.let { it.walletGroupFromCoinAndDeviceGroupId(deviceGroupState?.deviceGroup?.id ?: "", coin) }

        canAdd = Dispatcher.subAccountComposite?.canAddSubAccount(walletGroup?.id ?: "") ?: false
        // The list is shown when there are active subaccounts or when inactive ones should be
        // displayed; with no device group, "" is passed as the id.
        shouldShowSubaccountList.value = Dispatcher.subAccountComposite?.hasActiveSubAccounts(deviceGroupState?.deviceGroup?.id ?: "", coin) == true
            || Dispatcher.subAccountComposite?.shouldDisplayInactiveSubAccounts(deviceGroupState?.deviceGroup?.id ?: "", coin) == true

        // Unlike the initializer, a temporarily un-hidden device group only counts when it matches
        // this deviceGroupId.
        areAssetsShownTemporarily.value = Dispatcher.instance?.appState?.composite()?.deviceStatusComposite?.assetsHidden() != true
                || Dispatcher.instance?.appState?.tempUnHiddenDeviceGroupId?.let { it == deviceGroupId } == true

        logger.debug("Showing tx history for dg: $deviceGroupId, wg: ${wg?.id}")

        // Inside the lambda, wg is the resolved walletGroup and shadows the property set by setup.
        safeLet(
            Dispatcher.keysetComposite,
            Dispatcher.instance?.appState,
            deviceGroupState,
            walletGroup
        ) { keysetComposite, composite, dg, wg ->
            if (shouldShowSubaccountList.value) {
                // The "!= false" check means a missing sub-account composite or a null answer
                // still shows inactive subaccounts.
                val shouldShowInactiveAccounts = composite.composite()?.subAccountComposite?.shouldDisplayInactiveSubAccounts(deviceGroupId = dg.deviceGroup.id, coin = coin) != false
                val subaccounts = if (shouldShowInactiveAccounts) {
                    wg.walletAccountCollections
                } else {
                    wg.walletAccountCollections.filter { it.active }
                }
                val data = mutableListOf<SubaccountItemData>()
                // The primary row's balance is keyed by the wallet group id plus a suffix, so
                // group "g1" reads "g1_primary".
                val key = "${wg.id}_primary"
                val balance = composite.walletBalances?.get(key)?.combinedBalance
                val fiatBalance = balance?.let { Dispatcher.balanceComposite?.hideAwareBalanceDisplay(it, wg.deviceGroupId) }
                    ?: "0 ${coin.shortCode}"

                // The primary row comes first with a null title. Its id is the first active
                // account, else the first account, else "".
                data.add(
                    SubaccountItemData(
                        title = null,
                        btcAmt = fiatBalance,
                        fiatAmt = balance?.let { Dispatcher.currencyComposite?.displayBalance(it, coin) } ?: "",
                        state = Dispatcher.balanceComposite?.primaryWalletAccountCollectionBalanceState(wg.id),
                        id = wg.walletAccounts.firstOrNull { it.active }?.id ?: wg.walletAccounts.firstOrNull()?.id ?: ""
                    )
                )

                // One row per subaccount follows the primary row, in collection order, using the
                // same id fallback.
                for (subaccount in subaccounts) {
                    val balance = composite.walletBalances?.get(subaccount.id)?.combinedBalance
                    data.add(
                        SubaccountItemData(
                            title = subaccount.label,
                            btcAmt = balance?.let { Dispatcher.balanceComposite?.hideAwareBalanceDisplay(it, wg.deviceGroupId) } ?: "0 ${coin.shortCode}",
                            fiatAmt = balance?.let { Dispatcher.currencyComposite?.displayBalance(it, coin) ?: "" } ?: "",
                            state = Dispatcher.balanceComposite?.walletAccountCollectionBalanceState(subaccount.id),
                            id = subaccount.walletAccounts.firstOrNull { it.active }?.id ?: subaccount.walletAccounts.firstOrNull()?.id ?: "",
                            subAccountIsActive = subaccount.active
                        )
                    )
                }
                // Rows are assembled in a local list before the observable list's contents are
                // replaced.
                subaccountList.clear()
                subaccountList.addAll(data)
            } else {
                // Picks the newest account by createdAt; with no accounts, the prompts below keep
                // their previous values.
                val account = wg.walletAccounts.maxByOrNull { it.createdAt }
                safeLet(wg, account) { wg, account ->
                    showTransferArchivedBalance.value = account.active && Dispatcher.balanceComposite?.primaryWalletGroupNeedsTransfer(wg.id) == true
                    // Computed after the transfer flag so it reads the fresh value; the
                    // consolidate prompt is hidden whenever the transfer prompt shows.
                    showConsolidateUtxosButton.value = composite.composite()?.walletAccountComposite?.shouldShowConsolidateUtxoPrompt(account.id) == true
                        && !showTransferArchivedBalance.value
                }

                // Team signing maps transactions from the wallet group. Otherwise they come from
                // the device group with the coin for the current testnet selection.
                if (isTeamSigning) {
                    mapTransactions(wg)
                } else {
                    mapTransactions(dg, dg.deviceGroup.getCoin(composite.testNetSelected))
                }
            }

            isReceiveEnabled.value = !dg.isMissingKey

            // Status and call-to-action fields are fixed values here, and a wallet group is
            // attached only for team signing.
            deviceGroup.value = DeviceGroupUIModel(
                titleRes = keysetLabelToTitleRes(dg.deviceGroup.label),
                iconRes = getDeviceGroupIconRes(dg.deviceGroup.type),
                balance = if (isTeamSigning) VaultTabViewModel.getBalance(wg, composite) else VaultTabViewModel.getBalance(dg.deviceGroup, composite),
                shouldShowStatus = false,
                numKeysForStatus = 5,
                statusText = R.string.vault_keyset_container_status_okay_num_keys,
                shouldShowCTA = false,
                ctaText = R.string.ok_caps,
                showCTAChevron = false,
                deviceGroupState = dg,
                isTeamSigning = isTeamSigning,
                walletGroup = if (isTeamSigning) wg else null
            )
        }
    }

    override fun handleRefresh() {
        // Each branch below clears the refreshing flag, either at once when no id or account
        // exists or in the observer once the action reports done.
        refreshState.isRefreshing = true
        if (shouldShowSubaccountList.value) {
            // Read from the last built UI model, so it is null if updateUiState never reached that
            // assignment.
            val id = deviceGroup.value?.deviceGroupState?.deviceGroup?.id
            if (id != null) {
                dispatchAndObserve(ForceIngestDeviceGroupAction(id)) {
                    if (it.isDone) {
                        refreshState.isRefreshing = false
                    }
                }
            } else {
                refreshState.isRefreshing = false
            }
        } else {
            val wg = walletGroup
            // Uses the same newest-by-createdAt account that updateUiState uses for the prompts.
            val account = wg?.walletAccounts?.maxByOrNull { it.createdAt }
            if (account != null) {
                dispatchAndObserve(ForceIngestWalletAccountAction(account.id)) {
                    if (it.isDone) {
                        refreshState.isRefreshing = false
                    }
                }
            } else {
                refreshState.isRefreshing = false
            }
        }
    }
}
