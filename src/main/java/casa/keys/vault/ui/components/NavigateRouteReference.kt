/*
 * Turns a NavController into a function of NavigationRoute, so each call hands its route to
 * safeNavigate.
 */
package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.NavigationRoute

class NavigateRouteReference(
    private val navController: NavController
) : (NavigationRoute) -> Unit {
    override fun invoke(p0: NavigationRoute) = navController.safeNavigate(p0)
}
