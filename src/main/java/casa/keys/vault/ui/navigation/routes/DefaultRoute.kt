/*
 * Declares the default graph's screens as a closed set of singleton routes, plus empty content for
 * the loading dialog. The word in braces in a route names its argument. baseRoute holds the fixed
 * part of the route before that argument.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import casa.keys.vault.ui.navigation.NavigationRoute

// Empty content for the loading dialog screen.
val loadingDialogContent: @Composable BoxScope.() -> Unit = {}

/**
 * The private constructor limits routes to the nested objects; baseRoute stays null for routes
 * without an argument.
 */
sealed class DefaultRoute private constructor(
    route: String,
    baseRoute: String? = null,
) : NavigationRoute(route, baseRoute) {

    /**
     * For example, the route vaultTxHistory/{deviceGroupId} has the baseRoute vaultTxHistory.
     */
    object VaultTransactionHistory :
        DefaultRoute(route = "vaultTxHistory/{deviceGroupId}", baseRoute = "vaultTxHistory")

    object PayTransactionHistory :
        DefaultRoute(route = "payTxHistory/{coinType}", baseRoute = "payTxHistory")

    object TeamSigningTransactionHistory :
        DefaultRoute(route = "teamTxHistory/{walletGroup}", baseRoute = "teamTxHistory")

    /**
     * Takes no argument, so no baseRoute is given.
     */
    object EthUpsell : DefaultRoute(route = "ethupsell")

    object RegisterConfirmEmailScreen :
        DefaultRoute(route = "confirmEmail/{copyType}", baseRoute = "confirmEmail")

    object SubaccountScreen :
        DefaultRoute(route = "subaccount/{subAccountId}", baseRoute = "subaccount")

    object ArchivedAccountScreen :
        DefaultRoute(route = "archived/{walletAccountId}", baseRoute = "archived")

    object WalletSendScreen :
        DefaultRoute(route = "send/{walletAccountId}", baseRoute = "send")

    object WalletReceiveScreen :
        DefaultRoute(route = "receive/{walletAccountId}", baseRoute = "receive")

    object URILoading :
        DefaultRoute(route = "sendURI/{uri}", baseRoute = "sendURI")
}
