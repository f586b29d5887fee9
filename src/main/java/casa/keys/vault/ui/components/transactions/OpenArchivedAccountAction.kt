/*
 * Navigates to the archived account screen, passing the view model's wallet account id as the
 * route argument.
 */
package casa.keys.vault.ui.components.transactions

import androidx.navigation.NavController

import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

internal class OpenArchivedAccountAction(
    private val navController: NavController,
    private val viewModel: PayTransactionHistoryViewModel
) : () -> Unit {
    override fun invoke() {
        // The id is read when the action runs, not when it is built, so the latest value is used.
        navController.safeNavigate(
            route = DefaultRoute.ArchivedAccountScreen,
            arg = viewModel.walletAccountId.value
        )
    }
}
