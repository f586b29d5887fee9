/*
 * Tour routes share the "appTour" prefix, so constructRoute builds "appTour/<args>" instead of
 * extending each object's own route.
 */
package casa.keys.vault.ui.navigation.routes

import casa.keys.vault.ui.navigation.NavigationRoute

sealed class AppTourRoute(route: String) : NavigationRoute(
    route = route, baseRoute = "appTour"
) {
    object VaultTour : AppTourRoute(route = "vaultTour/newUser")
    object PayTour : AppTourRoute(route = "payTour/freeUser")
}
