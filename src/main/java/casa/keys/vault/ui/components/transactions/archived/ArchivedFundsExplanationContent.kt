/*
 * Shows a screen explaining archived funds: a back-navigation wizard with the explanation text as
 * its body, where both the back action and the continue action pop the navigation back stack.
 */
package casa.keys.vault.ui.components.transactions.archived

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import casa.keys.vault.R
import casa.keys.vault.ui.components.text.CasaBodyText
import casa.keys.vault.ui.components.wizards.BackNavWizard
import casa.keys.vault.ui.theme.CasaTheme

@Composable
fun ArchivedFundsExplanationContent(navController: NavController) {
    // Both callbacks call popBackStack, so tapping the continue button and going back leave this
    // screen the same way.
    BackNavWizard(
        continueButtonRes = R.string.got_it_caps,
        onBackPressed = { navController.popBackStack() },
        onContinuePressed = { navController.popBackStack() },
        content = { ArchivedFundsExplanationText() },
    )
}

@Composable
fun ArchivedFundsExplanationText() {
    // The text is read from a string resource, so it follows the device locale.
    CasaBodyText(text = stringResource(R.string.archived_funds_explanation))
}

@Composable
fun ArchivedFundsExplanationContentPreview() {
    CasaTheme {
        // A controller from rememberNavController lets the screen render without a navigation
        // graph from the app.
        ArchivedFundsExplanationContent(
            navController = rememberNavController(),
        )
    }
}
