/*
 * Navigation callback that opens the archived account screen for the view model's current wallet
 * account.
 */
package casa.keys.vault.ui.components.transactions

import androidx.navigation.NavController
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel

internal class ArchivedAccountNavigation(private val navController: NavController, private val viewModel: VaultTransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        // The account id is read on each call, so changes made after construction are picked up.
        navController.safeNavigate(DefaultRoute.ArchivedAccountScreen, viewModel.walletAccountId.value)
    }
}
