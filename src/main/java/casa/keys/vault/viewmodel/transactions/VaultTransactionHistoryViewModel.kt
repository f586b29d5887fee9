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
import casa.keys.vault.redux.impl.getHasLoadedCachedState
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.getCoin
import casa.keys.vault.redux.impl.composite.walletGroupFromCoinAndDeviceGroupId
import casa.keys.vault.ui.components.util.getDeviceGroupIconRes
import casa.keys.vault.util.getAppState
import casa.keys.vault.util.getBalanceComposite
import casa.keys.vault.util.getCurrencyComposite
import casa.keys.vault.util.getKeysetComposite
import casa.keys.vault.util.getSubAccountComposite
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.VaultTabViewModel

class VaultTransactionHistoryViewModel : TransactionListViewModel() {
    var deviceGroupId: String? = null

    var wg: WalletGroup? = null
    var isTeamSigning = false

    var deviceGroupState: DeviceGroupState? = null
    /**
     * Set while wg is still null, so this starts null until updateUiState assigns it.
     */
    var walletGroup: WalletGroup? = wg
    var canAdd: Boolean = Dispatcher.getSubAccountComposite()?.canAddSubAccount(walletGroup?.id ?: "") ?: false

    val deviceGroup: MutableState<DeviceGroupUIModel?> = mutableStateOf(null)
    val subaccountList = mutableStateListOf<SubaccountItemData>()
    val showViewAssetsButton: Boolean? = Dispatcher.instance?.getAppState()?.composite()?.balanceComposite?.balancesAreHidden()
    // True unless assets are hidden and no keyset has been temporarily un-hidden
    val areAssetsShownTemporarily: MutableState<Boolean> = mutableStateOf(Dispatcher.instance?.getAppState()?.composite()?.deviceStatusComposite?.assetsHidden() != true
        || Dispatcher.instance?.getAppState()?.tempUnHiddenDeviceGroupId != null)
    val showConsolidateUtxosButton = mutableStateOf(false)
    val showTransferArchivedBalance = mutableStateOf(false)
    var shouldShowSubaccountList: MutableState<Boolean> = mutableStateOf(false)
    val isAccountExpired = mutableStateOf(Dispatcher.instance?.getAppState()?.composite()?.accountExpirationComposite
        ?.expirationState() == AccountExpirationLogic.AccountExpirationState.PostGracePeriod)
    val isReceiveEnabled = mutableStateOf(false)

    fun setup(deviceGroupId: String, wg: WalletGroup? = null, isTeamSigning: Boolean = false) {
        // Skip when neither the device group nor the wallet group id changed. A change to
        // isTeamSigning alone does not trigger a refresh, and two null wallet groups count as
        // equal.
        if (this.deviceGroupId == deviceGroupId && this.wg?.id == wg?.id) return
        this.deviceGroupId = deviceGroupId
        this.wg = wg
        this.isTeamSigning = isTeamSigning
        updateUiState()
    }

    override fun updateUiState() {
        // Until the cached state has loaded, only the loading flag changes. All other state keeps
        // its earlier values.
        if (!getHasLoadedCachedState()) {
            isLoading.value = true
            return
        }

        isLoading.value = false

        deviceGroupState = deviceGroupId?.let {
            Dispatcher.getKeysetComposite()?.deviceGroupState(it)
        }
        // Falls back to Bitcoin when no device group state is found.
        val coin = deviceGroupState?.deviceGroup?.let { getCoin(it, getAppState()?.testNetSelected ?: false) } ?: Bitcoin
        walletGroup = getAppState()?.let { walletGroupFromCoinAndDeviceGroupId(it, deviceGroupState?.deviceGroup?.id ?: "", coin) }

        canAdd = Dispatcher.getSubAccountComposite()?.canAddSubAccount(walletGroup?.id ?: "") ?: false
        shouldShowSubaccountList.value = Dispatcher.getSubAccountComposite()?.hasActiveSubAccounts(deviceGroupState?.deviceGroup?.id ?: "", coin) == true
            || Dispatcher.getSubAccountComposite()?.shouldDisplayInactiveSubAccounts(deviceGroupState?.deviceGroup?.id ?: "", coin) == true

        areAssetsShownTemporarily.value = Dispatcher.instance?.getAppState()?.composite()?.deviceStatusComposite?.assetsHidden() != true
                || Dispatcher.instance?.getAppState()?.tempUnHiddenDeviceGroupId != null

        logger.debug("Showing tx history for dg: $deviceGroupId, wg: ${wg?.id}")

        // The block runs only when all four values are non-null. Otherwise the list, buttons and
        // deviceGroup keep their previous values.
        safeLet(
            Dispatcher.getKeysetComposite(),
            Dispatcher.instance?.getAppState(),
            deviceGroupState,
            walletGroup
        ) { keysetComposite, composite, dg, wg ->
            if (shouldShowSubaccountList.value) {
                // A null composite counts as showing inactive sub-accounts, because the check is
                // "!= false" rather than "== true".
                val shouldShowInactiveAccounts = composite.composite()?.subAccountComposite?.shouldDisplayInactiveSubAccounts(deviceGroupId = dg.deviceGroup.id, coin = coin) != false
                val subaccounts = if (shouldShowInactiveAccounts) {
                    wg.walletAccountCollections
                } else {
                    wg.walletAccountCollections.filter { it.active }
                }
                val data = mutableListOf<SubaccountItemData>()
                // The primary account's balance is stored under "<walletGroupId>_primary". It is
                // always the first row and has a null name.
                val key = "${wg.id}_primary"
                val balance = composite.walletBalances?.get(key)?.combinedBalance
                // With no balance, the row shows zero in coin units, e.g. "0 BTC" if shortCode is
                // "BTC".
                val fiatBalance = balance?.let { Dispatcher.getBalanceComposite()?.hideAwareBalanceDisplay(it, wg.deviceGroupId) }
                    ?: "0 ${coin.shortCode}"

                data.add(
                    SubaccountItemData(
                        name = null,
                        fiatBalance = fiatBalance,
                        cryptoBalance = balance?.let { Dispatcher.getCurrencyComposite()?.displayBalance(it, coin) } ?: "",
                        balanceState = Dispatcher.getBalanceComposite()?.primaryWalletAccountCollectionBalanceState(wg.id),
                        accountId = wg.walletAccounts.firstOrNull { it.active }?.id ?: wg.walletAccounts.firstOrNull()?.id ?: ""
                    )
                )

                for (subaccount in subaccounts) {
                    val balance = composite.walletBalances?.get(subaccount.id)?.combinedBalance
                    data.add(
                        SubaccountItemData(
                            name = subaccount.label,
                            fiatBalance = balance?.let { Dispatcher.getBalanceComposite()?.hideAwareBalanceDisplay(it, wg.deviceGroupId) } ?: "0 ${coin.shortCode}",
                            cryptoBalance = balance?.let { Dispatcher.getCurrencyComposite()?.displayBalance(it, coin) ?: "" } ?: "",
                            balanceState = Dispatcher.getBalanceComposite()?.walletAccountCollectionBalanceState(subaccount.id),
                            accountId = subaccount.walletAccounts.firstOrNull { it.active }?.id ?: subaccount.walletAccounts.firstOrNull()?.id ?: "",
                            active = subaccount.active
                        )
                    )
                }
                // The full list is built first, so the old rows are replaced in one pass.
                subaccountList.clear()
                subaccountList.addAll(data)
            } else {
                // Uses the newest account by createdAt. With no accounts it is null, safeLet
                // skips, and both button flags keep their old values.
                val account = wg.walletAccounts.maxByOrNull { it.createdAt }
                safeLet(wg, account) { wg, account ->
                    showTransferArchivedBalance.value = account.active && Dispatcher.getBalanceComposite()?.primaryWalletGroupNeedsTransfer(wg.id) == true
                    // Never shown together with the transfer-archived-balance prompt.
                    showConsolidateUtxosButton.value = composite.composite()?.walletAccountComposite?.shouldShowConsolidateUtxoPrompt(account.id) == true
                        && !showTransferArchivedBalance.value
                }

                // Team signing reads transactions from the wallet group. Otherwise they come from
                // the device group, with the coin picked by the testnet setting.
                if (isTeamSigning) {
                    mapTransactions(wg)
                } else {
                    mapTransactions(dg, getCoin(dg.deviceGroup, composite.testNetSelected))
                }
            }

            // Receiving is disabled while the keyset is missing a key.
            isReceiveEnabled.value = !dg.isMissingKey()

            deviceGroup.value = DeviceGroupUIModel(
                label = keysetLabelToTitleRes(dg.deviceGroup.label),
                typeIcon = getDeviceGroupIconRes(dg.deviceGroup.type),
                balance = if (isTeamSigning) VaultTabViewModel.getBalance(wg, composite) else VaultTabViewModel.getBalance(dg.deviceGroup, composite),
                false,
                5,
                R.string.vault_keyset_container_status_okay_num_keys,
                false,
                statusButtonTextRes = R.string.ok_caps,
                isStatusButtonVisible = false,
                deviceGroupState = dg,
                isTeamSigning = isTeamSigning,
                wg = if (isTeamSigning) wg else null
            )
        }
    }

    override fun handleRefresh() {
        refreshState.isRefreshing = true
        if (shouldShowSubaccountList.value) {
            // Taken from the UI model, so it stays null until an updateUiState pass has completed
            // the safeLet block.
            val id = deviceGroup.value?.deviceGroupState?.deviceGroup?.id
            // With nothing to ingest, the indicator is cleared right away so it does not stay on.
            if (id != null) {
                dispatchAndObserve(ForceIngestDeviceGroupAction(id)) {
                    // The refresh indicator clears only once the ingest action reports done.
                    if (it.isDone()) {
                        refreshState.isRefreshing = false
                    }
                }
            } else {
                refreshState.isRefreshing = false
            }
        } else {
            val wg = walletGroup
            // Same newest-account choice as in updateUiState, so refresh ingests the account whose
            // buttons are shown.
            val account = wg?.walletAccounts?.maxByOrNull { it.createdAt }
            if (account != null) {
                dispatchAndObserve(ForceIngestWalletAccountAction(account.id)) {
                    if (it.isDone()) {
                        refreshState.isRefreshing = false
                    }
                }
            } else {
                refreshState.isRefreshing = false
            }
        }
    }
}
