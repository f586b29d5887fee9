/*
 * Route constants for the archived account screens. The list route carries a walletAccountId path
 * argument, and its base route omits that argument.
 */
package casa.keys.vault.ui.navigation.routes

import casa.keys.vault.ui.navigation.NavigationRoute

sealed class ArchivedWalletAccountRoute(route: String, baseRoute: String? = null): NavigationRoute(route, baseRoute) {
    object ArchivedWalletAccountsList: ArchivedWalletAccountRoute("archivedWalletAccountsList/{walletAccountId}","archivedWalletAccountsList")
    object ArchivedWalletAccountExplanation: ArchivedWalletAccountRoute("archivedWalletAccountExplanation", "archivedWalletAccountExplanation")
}
