/*
 * Drives the pay tour. Finishing saves show_pay_tour_key as false and then runs the caller's
 * callback. The step count depends on the user being new and Silver tier. updateUiState replaces
 * the placeholder zero balance with the balance of the device group labelled Phone, and keeps the
 * placeholder when no such group exists.
 */
package casa.keys.vault.viewmodel.tour

import androidx.compose.runtime.mutableStateOf
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.WalletBalanceUIModel

class PayTourViewModel(finishCallback: () -> Unit) :
  AppTourViewModel({
    repository?.save("show_pay_tour_key", false)
    finishCallback()
  }) {
  val payBalance =
    mutableStateOf(
      WalletBalanceUIModel(
        assetsHidden = false,
        coinBalance = "0 BTC",
        fiatBalance = "$0",
        hiddenAssetsRes = R.string.view_bitcoin_assets_titlecase
      )
    )

  // For example, a new Silver user gets 3 steps (indexes 0 to 2), and anyone else gets 2, so
  // isLastStep is true at index 1.
  override fun maxSteps() = if (isNewUser && shouldShowVaultExplainer()) 3 else 2

  override fun updateUiState() {
    val appState = Dispatcher.instance?.appState ?: return
    payBalance.value =
      appState
        .deviceGroups
        ?.firstOrNull { it.label == "Phone" }
        ?.let { deviceGroup ->
          VaultTabViewModel.getBalance(deviceGroup, appState, Bitcoin)
        }
        ?: return
  }

  fun shouldShowVaultExplainer() = userTier == User.Tier.Silver
}
