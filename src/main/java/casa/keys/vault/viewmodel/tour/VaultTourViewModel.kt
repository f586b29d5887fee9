/*
 * Drives the vault tour with a fixed three steps. Finishing saves show_vault_tour_key as false
 * before the caller's callback. Tier, balance and device group start as placeholders.
 * updateUiState overwrites all three from the app state when a group with the tier's vault label
 * exists, and otherwise leaves them untouched.
 */
package casa.keys.vault.viewmodel.tour

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.WalletBalanceUIModel
import casa.keys.vault.R

class VaultTourViewModel(finishCallback: () -> Unit) :
  AppTourViewModel({
    repository?.save("show_vault_tour_key", false)
    finishCallback()
  }) {

  val tier = mutableStateOf<User.Tier?>(null)
  val vaultBalance =
    mutableStateOf(
      WalletBalanceUIModel(
        assetsHidden = false,
        coinBalance = "0 BTC",
        fiatBalance = "$0",
        hiddenAssetsRes = R.string.view_bitcoin_assets_titlecase
      )
    )
  val deviceGroup =
    mutableStateOf(
      DeviceGroup("id", "Key Shield", 3, listOf(), "", "", "")
    )

  override fun onCreate(owner: LifecycleOwner) {
    updateUiState()
    super.onCreate(owner)
  }

  @Suppress("ReturnCount")
  override fun updateUiState() {
    // Without a dispatcher or app state, the placeholder values stay in place.
    val appState = Dispatcher.instance?.appState ?: return
    // The vault group is labelled by the user's tier
    appState.deviceGroups?.firstOrNull { deviceGroup ->
      deviceGroup.label ==
        if (appState.user?.isKeyshieldTier() == true) "Key Shield" else "Basic Multisig"
    }?.let {
      // All three values are set together, so they always describe the same matched group.
      vaultBalance.value = VaultTabViewModel.getBalance(it, appState)
      deviceGroup.value = it
      tier.value = appState.user?.tier
    } ?: return
  }

  override fun maxSteps() = 3
}
