/*
 * Builds the vault tab's Compose state from the redux app state. This covers a card list for the
 * user's own device groups plus team-signing wallet groups owned by other users, tour visibility,
 * subscription-alert flags and color, and Ethereum flags. onCreate registers the view model as a
 * dispatcher observer, and each notification reruns updateUiState. That method builds the cards in
 * a local list and then swaps them into activeDeviceGroups. Pull-to-refresh force-ingests the
 * device group ids of the cards currently shown. The companion's getBalance overloads produce each
 * card's balance section, honor hidden-asset mode, and can be called without a view model
 * instance.
 */
package casa.keys.vault.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleOwner
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.DeviceGroupType
import casa.keys.vault.model.WalletBalance
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupsAction
import casa.keys.vault.redux.impl.composite.BalanceComposite
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.FeatureFlagComposite
import casa.keys.vault.redux.impl.composite.KeysetAlertState
import casa.keys.vault.redux.impl.composite.deviceGroupName
import casa.keys.vault.redux.impl.composite.getCoin
import casa.keys.vault.redux.impl.composite.getDeviceGroupNeedsHealthCheck
import casa.keys.vault.redux.impl.composite.getKeysetRequiresFinishingSetup
import casa.keys.vault.redux.impl.composite.getKeysetRequiresSetup
import casa.keys.vault.redux.impl.composite.getNumberOfKeysForStatus
import casa.keys.vault.redux.impl.composite.mobileKeyIsSetup
import casa.keys.vault.redux.impl.composite.walletGroupForCoin
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.ui.components.util.getDeviceGroupIconRes
import casa.keys.vault.ui.theme.getColor
import casa.keys.vault.ui.theme.Red02
import casa.keys.vault.ui.theme.Teal01
import casa.keys.vault.util.accountExpirationComposite
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.viewmodel.tour.AppTourViewModel
import java.math.BigInteger
import java.util.Observable

/**
 * VaultTabViewModel: used for the vault tab.
 * The vault tab shows all of the keysets and prompts a user
 * to set up the initial keyset vault (if not set up already).
 */
open class VaultTabViewModel : SwipeRefreshViewModel() {
    /**
     * Set true by updateUiState only when the subscription alert state is MEDIUM_PRIORITY.
     */
    var shouldShowExpiringCTA = mutableStateOf(false)
    /**
     * Set true by updateUiState only when the subscription alert state is HIGH_PRIORITY.
     */
    var shouldShowExpiredCTA = mutableStateOf(false)
    /**
     * Starts true, but updateUiState overwrites it on every run and dismissTourBottomSheet sets it
     * false.
     */
    val shouldShowTour = mutableStateOf(true)
    /**
     * Replaced wholesale on each updateUiState run, so it holds no entries across runs beyond what
     * the current state yields.
     */
    val activeDeviceGroups: SnapshotStateList<DeviceGroupUIModel> = mutableStateListOf()
    /**
     * Only written when an alert above NO_ALERT is present, so it keeps its previous color when
     * the alert goes away.
     */
    private val accountAlertColorState = mutableStateOf(Color.Transparent)
    val isKeysetContainerSelected = mutableStateOf(false)
    val shouldShowETHUpsell = mutableStateOf(false)
    val shouldShowEth = mutableStateOf(false)

    private fun setAccountAlertColor(color: Color) {
        accountAlertColorState.value = color
    }

    val accountAlertColor: Color
        get() = accountAlertColorState.value

    /**
     * isLoading starts true and stays true until updateUiState finds at least one device group
     * owned by the current user.
     */
    override fun onCreate(owner: LifecycleOwner) {
        dispatcher?.addObserver(this)
        isLoading.value = true
        super.onCreate(owner)
    }

    /**
     * Both multisig sizes of a coin share one title, so a 2-of-3 and a 3-of-5 BTC vault read the
     * same; any other type gets the unknown string.
     */
    private fun getDeviceGroupTitleString(deviceGroupType: DeviceGroupType): Int {
        return when (deviceGroupType) {
            DeviceGroupType.BTC_TWO_OF_THREE, DeviceGroupType.BTC_THREE_OF_FIVE -> R.string.vault_keyset_container_btc_vault_title
            DeviceGroupType.ETH_TWO_OF_THREE, DeviceGroupType.ETH_THREE_OF_FIVE -> R.string.vault_keyset_container_eth_vault_title
            else -> R.string.unknown
        }
    }

    override fun updateUiState() {
        safeLet(Dispatcher.keysetComposite, appState) { keysetComposite, appState ->
            val shouldShowVaultTour = Dispatcher.instance?.appState?.composite()?.appStatusComposite?.shouldShowVaultTour() ?: false
            // The tour shows only when the app status asks for it and the device group labeled
            // "Phone" has its mobile key set up. With no such group, an empty id is checked
            // instead.
            val shouldShowVaultTourBool = if (shouldShowVaultTour) {
                val mobileKey = appState.deviceGroups?.firstOrNull { it.label == "Phone" }
                mobileKeyIsSetup(appState, mobileKey?.id.orEmpty())
            } else {
                false
            }
            shouldShowTour.value = shouldShowVaultTourBool
            shouldShowEth.value = Dispatcher.instance?.appState?.composite()?.featureFlagComposite?.isFeatureEnabled(FeatureFlagComposite.Feature.Ethereum) ?: false

            // A missing expiration composite counts as NO_ALERT. The comparison below relies on
            // KeysetAlertState ordering, so anything ranked above NO_ALERT picks an alert color.
            val alertStatus = Dispatcher.accountExpirationComposite?.keysetAlertStateForSubscriptionStatus()?: KeysetAlertState.NO_ALERT

            if (alertStatus > KeysetAlertState.NO_ALERT) {
                setAccountAlertColor(getColor(alertStatus))
            }

            shouldShowExpiredCTA.value = alertStatus == KeysetAlertState.HIGH_PRIORITY
            shouldShowExpiringCTA.value = alertStatus == KeysetAlertState.MEDIUM_PRIORITY
            shouldShowETHUpsell.value = Dispatcher.keysetComposite?.shouldShowEthUpsell()?: false
            // Only device groups whose userId matches the signed-in user become regular cards;
            // groups owned by others appear only through team wallet groups below.
            val activeDeviceGroupState = keysetComposite.deviceGroupStates().filter { it.deviceGroup.userId == appState.user?.id }
            val updatedActiveDeviceState = mutableListOf<DeviceGroupUIModel>()

            val mobileKeyState = activeDeviceGroupState.firstOrNull { it.deviceGroup.label == "Key Shield" }
            // Loading depends on own device groups alone, so a user with only team vaults still
            // sees the loading flag set.
            isLoading.value = activeDeviceGroupState.isEmpty()

            // The "Phone" group never gets a card, and shouldDisplayDeviceGroup can drop further
            // groups.
            activeDeviceGroupState.filter { it.deviceGroup.label != "Phone" }.forEach { deviceGroupState ->
                deviceGroupState.keys

                if (keysetComposite.shouldDisplayDeviceGroup(deviceGroupState)) {
                    val numKeysForStatus = getNumberOfKeysForStatus(deviceGroupState)
                    val needsSetup = getKeysetRequiresSetup(deviceGroupState)
                    val deviceGroupTitleRes = getDeviceGroupTitleString(deviceGroupState.deviceGroup.type)
                    val deviceGroupIconRes = getDeviceGroupIconRes(deviceGroupState.deviceGroup.type)
                    val balance = getBalance(deviceGroupState.deviceGroup, appState)
                    // The CTA shows when setup is needed or funds must be transferred, but the
                    // chevron only for setup. For example, a fully set up group in
                    // TransferRequired shows the CTA without a chevron, and getCtaTextRes falls
                    // through to the transfer text.
                    val deviceGroupUIModel = DeviceGroupUIModel(
                        titleRes = deviceGroupTitleRes,
                        iconRes = deviceGroupIconRes,
                        balance = balance,
                        shouldShowStatus = !needsSetup,
                        numKeysForStatus = numKeysForStatus,
                        statusText = getStatusTextRes(deviceGroupState, numKeysForStatus),
                        shouldShowCTA = needsSetup || deviceGroupState.status == DeviceGroupStatus.UnRestricted.TransferRequired,
                        showCTAChevron = needsSetup,
                        ctaText = getCtaTextRes(deviceGroupState),
                        needsHealthCheck = getDeviceGroupNeedsHealthCheck(deviceGroupState.deviceGroup),
                        deviceGroupState = deviceGroupState
                    )
                    updatedActiveDeviceState.add(deviceGroupUIModel)
                }
            }

            // Adds a team vault card for each wallet group owned by another user whose testnet
            // flag matches the current network selection. A mainnet wallet group is skipped while
            // testnet is selected.
            appState.walletGroups?.filter{ it.userId != appState.user?.id && it.isTestnet == appState.testNetSelected }?.forEach { walletGroup ->
               val statusTextRes = getStatusTextRes(walletGroup)
                // A status line shows on a team card only when signatures are pending; otherwise
                // the healthy text fills statusText but stays hidden.
                val hasAlert = statusTextRes != null
                // No card is produced when the wallet group has no device group or no user is
                // signed in.
                safeLet(walletGroup.deviceGroup, appState.user) { deviceGroup, user ->
                    val deviceGroupState = DeviceGroupState(DeviceGroupStatus.UnRestricted.OK, deviceGroupName(deviceGroup, user),deviceGroup, emptyList() )
                    val deviceGroupUIModel = DeviceGroupUIModel(
                        titleRes = R.string.your_team_vault,
                        iconRes = R.drawable.vault_icon,
                        balance = getBalance(walletGroup, appState),
                        shouldShowStatus = hasAlert,
                        teamVaultName = walletGroup.deviceGroup?.externalDisplayLabel,
                        numKeysForStatus = 1,
                        isTeamSigning = true,
                        statusText = statusTextRes ?: R.string.vault_keyset_container_status_healthy,
                        shouldShowCTA = false,
                        ctaText = R.string.ok_caps,
                        needsHealthCheck = false,
                        deviceGroupState = deviceGroupState,
                        walletGroup = walletGroup

                    )
                    updatedActiveDeviceState.add(deviceGroupUIModel)
                }
            }

            // The full list is built first, then clear and addAll replace the observed contents.
            activeDeviceGroups.clear()

            activeDeviceGroups.addAll(updatedActiveDeviceState)
        }
    }

    /**
     * The refresh covers every visible card, team vaults included, and the spinner stops once the
     * observed action reports done.
     */
    override fun handleRefresh() {
        refreshState.isRefreshing = true
        val deviceGroupState = activeDeviceGroups.map{it.deviceGroupState.deviceGroup.id}
        dispatchAndObserve(ForceIngestDeviceGroupsAction(deviceGroupState)) {
            if (it.isDone){
                refreshState.isRefreshing = false
            }
        }
    }

    /**
     * Key-missing statuses are checked before the expired and health-check cases, and plural
     * strings start above one key. For example, KeyMissing with 2 keys gives the plural
     * key-missing text, while OK with 1 key needing a health check gives the singular health-check
     * text.
     */
    fun getStatusTextRes(state: DeviceGroupState, numKeysForStatus: Int): Int {
        return when (state.status) {
            DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation, DeviceGroupStatus.UnRestricted.Incomplete.Empty, DeviceGroupStatus.UnRestricted.KeyMissing -> {
                if (numKeysForStatus > 1) {
                    R.string.vault_keyset_container_key_missing_status_num_keys_plural
                } else {
                    R.string.vault_keyset_container_key_missing_status_num_keys
                }
            }
            DeviceGroupStatus.UnRestricted.KeysetAccessExpired -> {
                R.string.vault_recovery_key_disabled
            }
            else -> {
                if (getDeviceGroupNeedsHealthCheck(state.deviceGroup)) {
                    if (numKeysForStatus > 1) {
                        R.string.vault_keyset_container_status_health_check_plural_num_keys
                    } else {
                        R.string.vault_keyset_container_status_health_check_num_keys
                    }
                } else {
                    R.string.vault_keyset_container_status_healthy
                }
            }
        }
    }

    /**
     * Returns null, meaning no alert, when the pending-signature list is null or empty.
     */
    fun getStatusTextRes(walletGroup: WalletGroup): Int? {
        return if (
            walletGroup.pendingSignatureWalletAccounts != null &&
            walletGroup.pendingSignatureWalletAccounts?.isNotEmpty() == true
        ) {
            R.string.vault_keyset_container_signature_required_status_num_keys
        } else {
            null
        }
    }

    /**
     * Does nothing when the keyset composite offers no Ethereum update action. Otherwise it shows
     * loading and observes the action: on failure the exception goes to commonErrorHandler, and on
     * success the back stack is popped.
     */
    fun handleAdd() {
        safeLet(Dispatcher.keysetComposite?.getEthDeviceGroupUpdateAction()) { ethKeyUpdateAction ->
            isLoading.value = true
            dispatchAndObserve(ethKeyUpdateAction) {
                isLoading.value = false
                when (ethKeyUpdateAction.state) {
                    is Action.State.Finished.Failure -> {
                        commonErrorHandler((ethKeyUpdateAction.state as Action.State.Finished.Failure).e as? Exception)
                    }
                    is Action.State.Finished.Success -> {
                        navController?.popBackStack()
                    }
                    else -> {
                        // no action needed
                    }
                }
                // The action's isDone is the observer block's result.
                ethKeyUpdateAction.isDone
            }
        }
    }


    /**
     * Clears both this screen's flag and AppTourViewModel's shared flag and stores false under
     * show_vault_tour_key before rebuilding the UI state.
     */
    fun dismissTourBottomSheet() {
        shouldShowTour.value = false
        AppTourViewModel.isShowingTour = false
        val repository: Repository? = repository
        repository?.save("show_vault_tour_key", false)
        updateUiState()
    }

    /**
     * Finishing setup is tested before first-time setup. Every other group, including ones whose
     * CTA is hidden, gets the transfer-funds text.
     */
    private fun getCtaTextRes(deviceGroupState: DeviceGroupState): Int {
        return when {
            getKeysetRequiresFinishingSetup(
                deviceGroupState
            ) -> {
                R.string.vault_keyset_container_finish_set_up_vault
            }
            getKeysetRequiresSetup(deviceGroupState) -> {
                R.string.vault_keyset_container_set_up_vault
            }
            else -> {
                R.string.vault_keyset_container_transfer_funds_to_vault
            }
        }
    }

    companion object {
        /**
         * The coin defaults to the wallet group's coinType short code and falls back to Bitcoin
         * when the code is unknown or the wallet group is null.
         */
        fun getBalance(walletGroup: WalletGroup?, appState: CasaReduxState, coin: casa.keys.vault.data.Coin = Coin.fromShortCode(walletGroup?.coinType.orEmpty()) ?: Bitcoin): WalletBalanceUIModel {
            val deviceStatusComposite = appState.composite()?.deviceStatusComposite
            val assetsHidden = deviceStatusComposite?.assetsHidden() == true
            // A temporarily unhidden group id unhides balances only for the wallet group whose
            // device group matches it.
            val balancesHidden = assetsHidden && (appState.tempUnHiddenDeviceGroupId == null || appState.tempUnHiddenDeviceGroupId != walletGroup?.deviceGroupId)

            // hasBalance looks at balance while the displayed text uses combinedBalance, so the
            // two can disagree.
            val hasBalance: Boolean
            // The hidden-balance label depends only on testnet selection, not on the coin.
            val balanceStatusTextRes: Int = if (appState.testNetSelected) {
                R.string.view_testnet_balance_titlecase
            } else {
                R.string.view_bitcoin_balance_titlecase
            }

            var balanceRowState: BalanceComposite.BalanceState? = null

            val balanceValueText: String
            val conversionText: String

            // For example, with assets hidden and tempUnHiddenDeviceGroupId equal to this wallet
            // group's deviceGroupId, balances are shown; any other id or null keeps them hidden.
            if (!balancesHidden) {
                val walletBalance: WalletBalance? = appState.walletBalances?.get(walletGroup?.id)
                // A missing balance entry counts as zero, and the coin text stays empty.
                hasBalance = (walletBalance?.balance ?: BigInteger.ZERO) > BigInteger.ZERO
                balanceValueText = if (walletBalance != null) {
                    val combinedValueWithFee = walletBalance.combinedBalance
                    "${CurrencyFormatter.format(combinedValueWithFee, coin)} ${coin.shortCode}"
                } else {
                    ""
                }

                // A fiat conversion is only looked up for Bitcoin and Ethereum; other coins show
                // none.
                if (coin == Bitcoin || coin == Ethereum) {
                    conversionText = Dispatcher.currencyComposite?.displayBalanceForWallet(walletGroup?.id.orEmpty()).orEmpty()
                } else {
                    conversionText = ""
                }
                // The balance row state is fetched only when balances are visible, so hidden
                // balances always get a null color.
                balanceRowState = Dispatcher.balanceComposite?.walletGroupBalanceState(walletGroup?.id.orEmpty())
            } else {
                hasBalance = false
                balanceValueText = ""
                conversionText = ""
            }

            return WalletBalanceUIModel(
                assetsHidden = balancesHidden,
                coinBalance = balanceValueText,
                fiatBalance = conversionText,
                hiddenAssetsRes = balanceStatusTextRes,
                balanceStateColor = getColorForBalanceState(balanceRowState),
                hasNonZeroBalance = hasBalance
            )
        }

        /**
         * Delegates to the wallet-group overload when a wallet group exists for the coin.
         * Otherwise it returns an empty-balance model whose hidden flag ignores the temporary
         * unhide id.
         */
        fun getBalance(deviceGroup: DeviceGroup, appState: CasaReduxState, coin: casa.keys.vault.data.Coin = deviceGroup.getCoin(appState.testNetSelected)): WalletBalanceUIModel {
            val walletGroup = deviceGroup.walletGroupForCoin(appState, coin)

            walletGroup?.let {
                return  getBalance(walletGroup, appState, coin)
            } ?: run {
                 val deviceStatusComposite = appState.composite()?.deviceStatusComposite
                val assetsHidden = deviceStatusComposite?.assetsHidden() == true

                val statusTextRes: Int = if (appState.testNetSelected) {
                    R.string.view_testnet_balance_titlecase
                } else {
                    R.string.view_bitcoin_balance_titlecase
                }

                return WalletBalanceUIModel(
                    assetsHidden = assetsHidden,
                    coinBalance = "",
                    fiatBalance = "",
                    hiddenAssetsRes = statusTextRes,
                    balanceStateColor = null,
                    hasNonZeroBalance = false
                )
            }
        }

        /**
         * Pending purchase and pending receive share teal, archived balances get red, and every
         * other state, including null, gets no color.
         */
        fun getColorForBalanceState(balanceRowState: BalanceComposite.BalanceState?): Color? {
            return when (balanceRowState) {
                BalanceComposite.BalanceState.PendingPurchase -> Teal01
                BalanceComposite.BalanceState.PendingReceive -> Teal01
                BalanceComposite.BalanceState.ArchivedBalance -> Red02
                else -> {null}
            }
        }
    }

    /**
     * Any notification triggers a full rebuild, whatever the observable or argument.
     */
    override fun update(p0: Observable?, p1: Any?) {
        // Update the UI state when our composites are updated
        updateUiState()
    }
}
