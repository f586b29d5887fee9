package casa.keys.vault.ui.components.transactions.archived

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import casa.keys.vault.R
import casa.keys.vault.ui.components.wizards.BackNavWizard
import casa.keys.vault.ui.theme.CasaTheme

@Composable
fun ArchivedFundsExplanationContent(navController: NavController) {
    // Confirm and back both pop the back stack, so either action simply returns to the previous
    // screen.
    BackNavWizard(
        body = { ArchivedFundsExplanationText() },
        confirmActionTxt = R.string.got_it_caps,
        onConfirmAction = navController::popBackStack,
        onBackAction = navController::popBackStack,
    )
}

/**
 * rememberNavController supplies a controller so the screen can render without a host navigation
 * graph.
 */
@Composable
fun ArchivedFundsExplanationContentPreview() {
    CasaTheme {
        ArchivedFundsExplanationContent(
            navController = rememberNavController(),
        )
    }
}
