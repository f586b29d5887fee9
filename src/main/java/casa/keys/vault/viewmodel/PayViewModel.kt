/*
 * Builds the pay tab's Compose state from the Redux store. updateUiState finds the device group
 * labelled "Phone", reads the app state and user tier, and fills in the tour, referral, test-net,
 * balance and scan/send/receive values. It runs again on each Observable update, after the tour is
 * dismissed, and after a forced re-ingest finishes. The swipe-refresh base supplies refreshState,
 * which handleRefresh turns on and off.
 */
package casa.keys.vault.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.safeLet
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.KeysetAlertState
import casa.keys.vault.redux.impl.composite.mobileKeyIsSetup
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.ui.theme.getColor
import casa.keys.vault.util.firstOrNullForCoin
import casa.keys.vault.util.accountExpirationComposite
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.viewmodel.tour.AppTourViewModel
import casa.keys.vault.viewmodel.transactions.TransactionListViewModel

import java.util.Observable

class PayViewModel : TransactionListViewModel() {

    /**
     * Id of the newest account, by createdAt, in the phone's Bitcoin wallet group for the current
     * network; it keeps its last value when none is found.
     */
    var latestWalletAccountId: String? = null
        private set

    /**
     * Starts true and is overwritten by updateUiState only once the phone, app state and tier are
     * all present.
     */
    val shouldShowTour = mutableStateOf(true)
    val shouldShowReferral = mutableStateOf(true)
    val accountAlertColor = mutableStateOf<Color>(Color.Transparent)
    val btcBalance: MutableState<WalletBalanceUIModel?> = mutableStateOf(null)
    val ethBalance: MutableState<WalletBalanceUIModel?> = mutableStateOf(null)
    val balanceStateColor: MutableState<Color?> = mutableStateOf(null)
    val deviceGroupState = mutableStateOf<DeviceGroupState?>(null)
    val isScanSendReceiveEnabled = mutableStateOf(false)
    val isTestNet = mutableStateOf(false)

    override fun updateUiState() {
        Dispatcher.accountExpirationComposite?.let { expirationComposite ->
            val bannerType = expirationComposite.keysetAlertStateForSubscriptionStatus() ?: KeysetAlertState.NO_ALERT
            // Enum order decides severity: only states above NO_ALERT set a color, otherwise the
            // previous color is left as it is.
            if (bannerType > KeysetAlertState.NO_ALERT) {
                accountAlertColor.value = getColor(bannerType)
            }
        }

        val pairedPhone = Dispatcher.keysetComposite
            ?.deviceGroupStates()
            ?.firstOrNull { it.deviceGroup.label == "Phone" }

        // Stays loading until a device group labelled exactly "Phone" exists.
        isLoading.value = pairedPhone == null

        val appState = Dispatcher.instance?.appState
        val tierState = Dispatcher.instance?.appState?.user?.tier

        // Runs only with all three values present, so otherwise nothing below changes; elvis binds
        // tighter than &&, so the tour shows only when shouldShowPayTour is true and the phone's
        // mobile key is set up.
        safeLet(pairedPhone, appState, tierState) { deviceGroupState, state, tier ->
            this.shouldShowTour.value = Dispatcher.instance?.appState?.composite()?.appStatusComposite?.shouldShowPayTour()
                ?: false && mobileKeyIsSetup(state, pairedPhone?.deviceGroup?.id ?: "")
            this.isTestNet.value = state.testNetSelected

            // A missing device-status composite defaults to showing the referral.
            this.shouldShowReferral.value = Dispatcher.deviceStatusComposite
                ?.shouldShowPayTabReferral(tier)
                ?: true

            deviceGroupState.deviceGroup.walletGroups.firstOrNullForCoin(Bitcoin, state.testNetSelected)?.let { bitcoinWalletGroup ->
                state.walletGroupFromId(bitcoinWalletGroup.id)?.let {
                    // An empty account list leaves latestWalletAccountId unchanged.
                    it.walletAccounts.maxByOrNull { account ->
                        account.createdAt
                    }?.let { account -> latestWalletAccountId = account.id }
                }
            }

            val deviceGroupStatus = deviceGroupState.status
            // Scan, send and receive stay off when the key is missing, a key rotation or setup is
            // incomplete, or the group is empty; every other status turns them on.
            val isScanSendReceiveEnabled =
                deviceGroupStatus != DeviceGroupStatus.UnRestricted.KeyMissing &&
                    deviceGroupStatus != DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation &&
                    deviceGroupStatus != DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete &&
                    deviceGroupStatus != DeviceGroupStatus.UnRestricted.Incomplete.Empty

            // With testNetSelected true, both balances read TestBitcoin and TestEthereum instead
            // of the mainnet coins.
            this.btcBalance.value = VaultTabViewModel.getBalance(deviceGroupState.deviceGroup, state, if (state.testNetSelected) TestBitcoin else Bitcoin)
            this.ethBalance.value = VaultTabViewModel.getBalance(deviceGroupState.deviceGroup, state, if (state.testNetSelected) TestEthereum else Ethereum)

            this.deviceGroupState.value = deviceGroupState
            this.isScanSendReceiveEnabled.value = isScanSendReceiveEnabled
        }
    }

    fun dispatchReferFriendDismissedAction() {
        shouldShowReferral.value = false
        // Sends the dismissal to the store; the completion callback does nothing.
        dispatchAndObserve(UserDidAction("show_pay_tab_referral_key", false)) {}
    }

    /**
     * Hides the tour here and in AppTourViewModel, saves false under show_pay_tour_key, then
     * rebuilds the state.
     */
    fun dismissTourBottomSheet() {
        shouldShowTour.value = false
        AppTourViewModel.isShowingTour = false

        repository?.save("show_pay_tour_key", false)

        updateUiState()
    }

    /**
     * Every store notification rebuilds the whole pay tab state; both arguments are ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        updateUiState()
    }

    /**
     * The spinner stays on until the forced re-ingest of the current phone group reports done.
     */
    override fun handleRefresh() {
        refreshState.isRefreshing = true

        deviceGroupState.value?.deviceGroup?.id?.let {
            dispatchAndObserve(ForceIngestDeviceGroupAction(it)) {
                if (it.isDone) {
                    refreshState.isRefreshing = false
                    updateUiState()
                }
            }
            // Leaves handleRefresh so the spinner is not stopped before the re-ingest finishes.
            return
        }

        // With no device group loaded there is nothing to ingest, so the spinner stops at once.
        refreshState.isRefreshing = false
    }
}
