/*
 * Routes for the subaccount screens, built the same way as the default routes.
 */
package casa.keys.vault.ui.navigation.routes

import casa.keys.vault.ui.navigation.NavigationRoute

sealed class SubaccountRoute private constructor(
    route: String,
    baseRoute: String? = null,
) : NavigationRoute(route, baseRoute) {
    object SubaccountTransactionHistory : SubaccountRoute(route = "subTxHistory/{subAccountId}", baseRoute = "subTxHistory")
    /**
     * Shares the subTxHistory base with the history route, but its second segment is the fixed
     * word settings.
     */
    object SubaccountSettingsBottomSheet : SubaccountRoute(route = "subTxHistory/settings", baseRoute = "subTxHistory")
}
