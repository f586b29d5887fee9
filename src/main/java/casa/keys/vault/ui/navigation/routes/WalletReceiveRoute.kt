/*
 * Defines the receive route: one destination with a walletAccountId path argument under parent
 * receiveTransaction.
 */
package casa.keys.vault.ui.navigation.routes

import casa.keys.vault.ui.navigation.NavigationRoute

sealed class WalletReceiveRoute(
    route: String,
    parent: String? = null
) : NavigationRoute(
    route, parent
) {

    object WalletReceiveAmount : NavigationRoute("receiveTransaction/{walletAccountId}", "receiveTransaction")
}
