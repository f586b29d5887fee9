/*
 * Subaccount click handler that takes the subaccount id, builds the subaccount screen route from
 * it and navigates there.
 */
package casa.keys.vault.ui.components.transactions

import androidx.navigation.NavController
import casa.keys.vault.ui.navigation.routes.DefaultRoute

internal class SubaccountNavigation(private val navController: NavController) : (String) -> Unit {
    override fun invoke(subaccountId: String) {
        // Uses plain navigate rather than the safeNavigate helper used for the archived account
        // screen.
        navController.navigate(
            DefaultRoute.SubaccountScreen.constructRoute(
                arg = subaccountId
            )
        )
    }
}
