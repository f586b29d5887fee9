/*
 * Puts the archived-funds button into an animated-visibility scope. Clicking it opens the archived
 * account screen for the view model's current wallet account.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

internal class ArchivedFundsContent(
    private val navController: NavController,
    private val viewModel: PayTransactionHistoryViewModel
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Builds a new click action on each composition; it reads the account id only when
        // clicked.
        ArchivedFundsButton(
            onClick = OpenArchivedAccountAction(
                navController = navController,
                viewModel = viewModel
            )
        )
    }
}
