/*
 * Adds a nested navigation graph for archived wallet accounts that starts at the account list and
 * also holds an explanation screen. The list destination reads walletAccountId from its arguments.
 * It takes its view model from the store owner in LocalNavGraphViewModelStoreOwner and calls setup
 * with the id before drawing the content. Both destinations hide the bottom bar without animation.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import casa.keys.vault.ui.components.transactions.archived.ArchivedFundsExplanationContent
import casa.keys.vault.ui.components.transactions.archived.ArchivedFundsWalletGroupContent
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.transactions.ArchivedFundsWalletGroupViewModel

fun NavGraphBuilder.addArchivedAccountRoutes(navController: NavController, bottomBarVisible: MutableState<Boolean>, animateBottomBarVisibility: MutableState<Boolean>) {
    navigation(route = DefaultRoute.ArchivedAccountScreen.route, startDestination = ArchivedWalletAccountRoute.ArchivedWalletAccountsList.route){
        composable(ArchivedWalletAccountRoute.ArchivedWalletAccountsList.route) {
            // The id is read once while this entry stays composed. It is null when the entry has
            // no walletAccountId argument; then only an error is logged, nothing is drawn, and the
            // bottom bar is still hidden.
            val walletAccountId = remember{ it.arguments?.getString("walletAccountId") }
            if(walletAccountId != null){
                val dialogNavGraphEntry = LocalNavGraphViewModelStoreOwner.current
                val viewModel: ArchivedFundsWalletGroupViewModel = viewModel(viewModelStoreOwner = dialogNavGraphEntry)
                viewModel.setup(walletAccountId)
                ArchivedFundsWalletGroupContent(navController, viewModel)
            } else {
                logger.error("Unsupported navigation")
            }
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }
        composable(ArchivedWalletAccountRoute.ArchivedWalletAccountExplanation.route) {
            ArchivedFundsExplanationContent(navController)
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }
    }
}
