/*
 * Registers a nested subaccount graph whose start destination is a transaction history screen,
 * plus a settings bottom sheet. Both destinations hide the bottom bar by writing the two
 * MutableState flags that the caller shares. Both destinations request
 * SubaccountTransactionHistoryViewModel from the same composition-local ViewModelStoreOwner. When
 * that owner is the same, the sheet gets the instance the history screen configured.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navigation
import casa.keys.vault.ui.components.transactions.EditSubAccountBottomSheet
import casa.keys.vault.ui.components.transactions.SubaccountTransactionHistory
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.transactions.SubaccountTransactionHistoryViewModel
import com.google.accompanist.navigation.material.bottomSheet

fun NavGraphBuilder.addSubacountRoutes(navController: NavController, bottomBarVisible: MutableState<Boolean>, animateBottomBarVisibility: MutableState<Boolean>) {
    navigation(
        route = DefaultRoute.SubaccountScreen.route,
        startDestination = SubaccountRoute.SubaccountTransactionHistory.route
    ) {
        composable(
            route = SubaccountRoute.SubaccountTransactionHistory.route
        ) { backStackStack ->
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
            // The id is read from the back stack entry's arguments; if it is absent, nothing is
            // drawn and only an error is logged.
            val subAccountId = backStackStack.arguments?.getString("subAccountId")
            if (subAccountId !== null) {
                val viewModel: SubaccountTransactionHistoryViewModel =
                    viewModel(viewModelStoreOwner = LocalNavGraphViewModelStoreOwner.current)
                // setup runs on every composition of this destination, before the history content,
                // so the view model always holds the current subaccount id.
                viewModel.setup(walletAccountId = subAccountId)
                SubaccountTransactionHistory(
                    navController = navController,
                    viewModel = viewModel,
                    popBackStack = { navController.popBackStack()  })
            } else {
                logger.error("Unsupported navigation")
            }
        }
        bottomSheet(
            route = SubaccountRoute.SubaccountSettingsBottomSheet.route
        ) {
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
            // viewModel() returns the instance this owner already stores for this type when there
            // is one, rather than creating a new one.
            val subaccountTransactionHistoryViewModel: SubaccountTransactionHistoryViewModel =
                viewModel(viewModelStoreOwner = LocalNavGraphViewModelStoreOwner.current)
            EditSubAccountBottomSheet(navController,subaccountTransactionHistoryViewModel)
        }


    }
}
