/*
 * Builds pay-screen state for the "Phone" device group and one coin, exposing it as Compose state
 * that the UI observes. setup resolves the coin from a short code, using TestEthereum or
 * TestBitcoin instead when testnet is selected, and reruns updateUiState only when the coin
 * actually changes. updateUiState reads the Dispatcher's keyset, balance and wallet-account
 * composites and maps the transactions. It then picks the coin's wallet group and that group's
 * newest sub-account, which decide whether the transfer and consolidate buttons show.
 * handleRefresh forces the current device group to be ingested again and clears the refreshing
 * flag once that action is done.
 */
package casa.keys.vault.viewmodel.transactions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.keysetLabelAndTierToTitleResSpecific
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.util.firstOrNullForCoin
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.WalletBalanceUIModel

class PayTransactionHistoryViewModel: TransactionListViewModel() {

    val showConsolidateUtxosButton = mutableStateOf(false)
    val showTransferArchivedBalance = mutableStateOf(false)

    val deviceGroupState = mutableStateOf<DeviceGroupState?>(null)
    val primaryWalletAccountId = mutableStateOf<String?>(null)
    val walletGroup = mutableStateOf<WalletGroup?>(null)

    var coin: Coin = Bitcoin

    var payTitleRes: MutableState<Int> = mutableStateOf<Int>(R.string.bitcoin_pay_title)

    val balance = mutableStateOf<WalletBalanceUIModel?>(null)

    /**
     * Read once when the view model is built; it is null if there is no balance composite, and it
     * does not follow later changes.
     */
    val showViewAssetsButton = Dispatcher.balanceComposite?.balancesAreHidden()

    fun setup(coinType: String) {
        val computedCoin = Coin.fromShortCode(coinType)
        val targetCoin: Coin? = computedCoin?.let {
            if (appState?.testNetSelected == true) {
                if (it.isEthereum) TestEthereum else TestBitcoin
            } else {
                it
            }
        }
        // An unknown short code leaves the current coin in place. Example: with testnet on, a
        // non-Ethereum coin becomes TestBitcoin, and a second call with the same coin skips the
        // rebuild.
        if (targetCoin != null && this.coin.shortCode != targetCoin.shortCode) {
            this.coin = targetCoin
            updateUiState()
        }

        // The title is set even when the coin did not change, because updateUiState returns before
        // its own title update while cached state is still loading.
        payTitleRes.value = keysetLabelAndTierToTitleResSpecific("Phone", this.coin)
    }

    override fun updateUiState() {
        // While cached state is not loaded, only the loading flag changes and every other field
        // keeps its old value.
        if (!hasLoadedCachedState) {
            isLoading.value = true
            return
        }

        isLoading.value = false

        val keysetComposite = Dispatcher.keysetComposite

        // If there is no "Phone" group, the lookup uses an empty id, and a null state keeps
        // isLoading true and stops the update below.
        deviceGroupState.value = keysetComposite?.deviceGroupState(
            Dispatcher.instance?.appState?.deviceGroups?.find { it.label == "Phone" }?.id ?: ""
        )

        isLoading.value = deviceGroupState.value == null

        val deviceGroupState = deviceGroupState.value ?: return

        mapTransactions(deviceGroupState, coin)

        val appState = dispatcher?.appState ?: return
        val selectedDeviceGroup = deviceGroupState.deviceGroup
        val selectedDeviceGroupWalletGroups = selectedDeviceGroup.walletGroups

        val selectedGroup = selectedDeviceGroupWalletGroups?.firstOrNullForCoin(coin, appState.testNetSelected)
        val selectedWalletGroup = selectedGroup?.let { appState.walletGroupFromId(it.id) }

        // the most recently created sub-account is treated as the primary one
        selectedWalletGroup?.walletAccounts?.maxByOrNull { it.createdAt }?.let { subAccount ->
                primaryWalletAccountId.value = subAccount.id
                // Only an active sub-account can show the transfer prompt, and a missing balance
                // composite gives false.
                showTransferArchivedBalance.value = subAccount.active && Dispatcher.balanceComposite
                    ?.primaryWalletGroupNeedsTransfer(selectedWalletGroup.id ?: "") == true
                showConsolidateUtxosButton.value = appState.composite()?.walletAccountComposite
                    ?.shouldShowConsolidateUtxoPrompt(subAccount.id) == true
            }

        payTitleRes.value = keysetLabelAndTierToTitleResSpecific("Phone", coin)
        this.balance.value = VaultTabViewModel.getBalance(deviceGroupState.deviceGroup, appState, coin)
        this.walletGroup.value = selectedWalletGroup
    }

    override fun handleRefresh() {
        refreshState.isRefreshing = true
        deviceGroupState.value?.deviceGroup?.id?.let { dgId ->
            dispatchAndObserve(ForceIngestDeviceGroupAction(dgId)) {
                if (it.isDone) {
                    refreshState.isRefreshing = false
                }
            }
        } ?: run {
            // With no known device group, nothing is dispatched, so the flag is reset here to stop
            // the indicator from staying on.
            refreshState.isRefreshing = false
        }
    }
}
