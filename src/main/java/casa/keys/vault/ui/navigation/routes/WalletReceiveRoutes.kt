/*
 * Adds the nested receive graph, whose only destination shows a receive address for one wallet
 * account. The destination reads walletAccountId from the route and passes content to
 * HandleEmailVerifiedRoute. That content configures a WalletReceiveViewModel from the nav-graph
 * ViewModelStoreOwner with the id and a close callback. Afterwards the destination hides the
 * bottom bar through the caller's shared flags.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navigation
import casa.keys.vault.ui.components.transactions.receive.ReceiveAddressContent
import casa.keys.vault.ui.components.util.HandleEmailVerifiedRoute
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.transactions.WalletReceiveViewModel

fun NavGraphBuilder.addWalletReceiveRoutes(navController: NavController, bottomBarVisible: MutableState<Boolean>, animateBottomBarVisibility: MutableState<Boolean>) {
    navigation(
        route = DefaultRoute.WalletReceiveScreen.route,
        startDestination = WalletReceiveRoute.WalletReceiveAmount.route
    ) {
        composable(
            route = WalletReceiveRoute.WalletReceiveAmount.route
        ) { backStackEntry ->
            val walletId = remember { backStackEntry.arguments?.getString("walletAccountId") }
            // The id is remembered outside this wrapper, so it is read once and kept across
            // recompositions of the entry.
            HandleEmailVerifiedRoute(navController = navController) {
                if (walletId !== null) {
                    val walletReceiveViewModel: WalletReceiveViewModel =
                        viewModel(viewModelStoreOwner = LocalNavGraphViewModelStoreOwner.current)
                    // One lambda serves as both the view model's close callback and the cancel
                    // action, so either path pops this destination off the back stack.
                    val onClosePress: () -> Unit = { navController.popBackStack() }
                    walletReceiveViewModel.setup(walletId, onClosePress)

                    ReceiveAddressContent(
                        onCancelPress = onClosePress,
                        viewModel = walletReceiveViewModel
                    )
                } else {
                    logger.error("Unsupported navigation")
                }
            }
            // These flags are written on every composition, whatever HandleEmailVerifiedRoute
            // chose to show.
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }
    }
}
