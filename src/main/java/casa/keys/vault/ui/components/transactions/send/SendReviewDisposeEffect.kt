/*
 * When its effect leaves composition, this confirms the transaction if the swipeable review card
 * rests on anchor 1. The snackbar action it passes along is built from the same scaffold and
 * activity.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SwipeableState
import androidx.compose.runtime.DisposableEffectResult

import casa.keys.vault.activity.MainActivity
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

@OptIn(ExperimentalMaterialApi::class)
class SendReviewDisposeEffect(
    private val swipeableState: SwipeableState<Int>,
    private val viewModel: WalletSendViewModel,
    private val scaffoldState: ScaffoldState,
    private val activity: MainActivity
) : DisposableEffectResult {
  override fun dispose() {
    // The card was left on anchor 1: confirm the transaction
    if (swipeableState.currentValue == 1) {
      viewModel.confirmTransaction(SuccessBroadcastSnackbar(scaffoldState, activity))
    }
  }
}
