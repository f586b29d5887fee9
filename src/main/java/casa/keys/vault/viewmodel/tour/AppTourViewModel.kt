/*
 * Base for a step-by-step tour carousel. Subclasses supply maxSteps, and goToNextStep advances the
 * Compose-observed carouselIndex up to the last index, where it calls finishCallback instead.
 * isNewUser and userTier are read once, at construction.
 */
package casa.keys.vault.viewmodel.tour

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.BaseReduxViewModel

abstract class AppTourViewModel(val finishCallback: () -> Unit) : BaseReduxViewModel() {

  var carouselIndex: MutableState<Int> = mutableStateOf(0)
  /**
   * True unless the flag is saved as true, so a missing repository or a missing key both count as
   * a new user.
   */
  val isNewUser =
    repository?.getBoolean("shown_welcome") != true
  val userTier = Dispatcher.instance?.appState?.user?.tier ?: User.Tier.Silver

  fun goToNextStep() {
    if (isLastStep()) {
      finishCallback()
    } else {
      carouselIndex.value += 1
    }
  }

  fun isLastStep() = carouselIndex.value == maxSteps() - 1

  abstract fun maxSteps(): Int

  companion object {
    const val TOUR_FADE_DURATION = 400
    var isShowingTour = false
  }
}
