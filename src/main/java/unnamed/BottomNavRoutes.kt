/*
 * Registers four bottom-nav destinations in a navigation graph, each entering with a 220 ms fade
 * plus a slide in from 100 px above. The Vault and Pay routes write into two MutableState flags
 * owned by the caller, which tell the bottom bar whether to show and whether its visibility
 * changes animate. Vault picks its screen from the user's tier and team-signing support, read from
 * the global Dispatcher state.
 */
package unnamed

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.ui.components.PayTabContent
import casa.keys.vault.ui.components.VaultTabContent
import casa.keys.vault.ui.components.util.animatedComposable
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.PayViewModel
import casa.keys.vault.viewmodel.VaultTabViewModel

/**
 * Adds the routes that are part of the bottom nav bar to the compose navigation graph.
 */
fun NavGraphBuilder.addBottomNavRoutes(
  navController: NavController,
  bottomBarVisible: MutableState<Boolean>,
  animateBottomBarVisibility: MutableState<Boolean>
) {
  animatedComposable(
    route = BottomNavigationRoute.Vault.route,
    enter = fadeIn(animationSpec = tween(220)) + slideInVertically(initialOffsetY = { -100 })
  ) {
    // remember caches the tier for as long as this destination stays in composition, so a tier
    // change while on Vault does not swap screens until the destination is composed anew.
    val tier = remember { Dispatcher.instance?.appState?.user?.tier }
    // The no-access screen appears only when the tier is Silver and hasTeamSigning() returns
    // false; a null dispatcher, state or composite makes the comparison false and falls through to
    // the normal vault content.
    if (tier == User.Tier.Silver && Dispatcher.instance?.appState?.composite()?.keysetComposite?.hasTeamSigning() == false) {
      CasaTheme {
        NoVaultAccessScreen()
      }
    } else {
      val viewModel = viewModel<VaultTabViewModel>()
      VaultTabContent(viewModel = viewModel, navController)
    }
    // These writes run on every recomposition of this destination; Vault turns bar animation off
    // while Pay turns it on.
    animateBottomBarVisibility.value = false
    bottomBarVisible.value = true
  }

  animatedComposable(
    route = BottomNavigationRoute.Pay.route,
    enter = fadeIn(animationSpec = tween(220)) + slideInVertically(initialOffsetY = { -100 })
  ) {
    // Set before PayTabContent, which also receives this flag and may change it.
    bottomBarVisible.value = true
    val viewModel = viewModel<PayViewModel>()
    PayTabContent(navController, viewModel, bottomBarVisible)
    animateBottomBarVisibility.value = true
  }

  animatedComposable(
    route = BottomNavigationRoute.Buy.route,
    enter = fadeIn(animationSpec = tween(220)) + slideInVertically(initialOffsetY = { -100 })
  ) { BuyBitcoinScreen() }

  animatedComposable(
    route = BottomNavigationRoute.Help.route,
    enter = fadeIn(animationSpec = tween(220)) + slideInVertically(initialOffsetY = { -100 })
  ) { HelpScreen() }
}
