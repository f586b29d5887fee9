/*
 * A no-argument function object that navigates to the EthUpsell route when invoked, usable as a
 * callback.
 */
package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.ui.navigation.routes.DefaultRoute

internal class EthUpsellNavigation(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.navigate(DefaultRoute.EthUpsell.route)
    }
}
