/*
 * Registers Compose navigation destinations on a NavGraphBuilder for transaction history, email
 * confirmation, an ETH upsell and loading a payment URI. Most destinations hide the bottom bar by
 * writing the two MutableState flags the caller shares. They then read string arguments from the
 * back stack entry. When an argument they need is missing, they log an error instead of showing a
 * screen. The history routes call setup on a view model before rendering, and the URI route builds
 * its own view model around a shared send view model.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.ui.components.RegisterConfirmEmailScreen
import casa.keys.vault.ui.components.box.EthUpsellContent
import casa.keys.vault.ui.components.transactions.PayTabTransactionHistory
import casa.keys.vault.ui.components.transactions.VaultTabTransactionHistory
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.LocalBackupAuthenticatorOwner
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.ui.navigation.URI
import casa.keys.vault.util.appState
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel
import casa.keys.vault.viewmodel.transactions.WalletSendURIViewModel
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Both flags are written during composition, so each recomposition sets them again. The URI
 * loading route leaves them untouched.
 */
fun NavGraphBuilder.addDefaultRoutes(
    navController: NavController,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>
) {
    composable(DefaultRoute.VaultTransactionHistory.route) {
        animateBottomBarVisibility.value = false
        bottomBarVisible.value = false
        // With no keys, remember reads the argument once and keeps it for as long as this
        // destination stays in composition.
        val deviceGroupId = remember { it.arguments?.getString("deviceGroupId") }
        if (deviceGroupId != null) {
            val viewModel: VaultTransactionHistoryViewModel = viewModel()
            // The default viewModel() owner is the current back stack entry. Setup runs again on
            // every recomposition with the same id.
            viewModel.setup(deviceGroupId)

            VaultTabTransactionHistory(navController, viewModel)
        } else {
            logger.error("Unsupported navigation")
        }
    }

    composable(DefaultRoute.PayTransactionHistory.route) {
        animateBottomBarVisibility.value = false
        bottomBarVisible.value = false
        val coinType = remember { it.arguments?.getString("coinType") }
        if (coinType != null) {
            val viewModel: PayTransactionHistoryViewModel = viewModel()
            viewModel.setup(coinType)

            PayTabTransactionHistory(navController, viewModel)
        } else {
            logger.error("Unsupported navigation")
        }
    }

    composable(DefaultRoute.TeamSigningTransactionHistory.route) {
        animateBottomBarVisibility.value = false
        bottomBarVisible.value = false

        // This is null when the dispatcher, app state or group list is absent, or when no group id
        // equals the "walletGroup" argument. Any of these cases falls through to the error log
        // below.
        val selectedTeam = remember {
            Dispatcher.instance?.appState?.walletGroups?.find { wg ->
                wg.id == it.arguments?.getString("walletGroup")
            }
        }

        val deviceGroupId = remember { selectedTeam?.deviceGroupId }

        if (deviceGroupId != null) {
            val viewModel: VaultTransactionHistoryViewModel = viewModel()
            // Passes the matched group and true, unlike the plain vault history route, which
            // passes only the id.
            viewModel.setup(deviceGroupId, selectedTeam, true)

            VaultTabTransactionHistory(navController, viewModel)
        } else {
            logger.error("Unsupported navigation")
        }
    }

    composable(DefaultRoute.RegisterConfirmEmailScreen.route) {
        // This dispatch runs on every composition of this destination, not just the first.
        Dispatcher.instance?.dispatch(
            UserDidAction(
                "is_user_first_login_post_register",
                false
            )
        )

        val copyType = remember { it.arguments?.getString("copyType") }

        animateBottomBarVisibility.value = false
        bottomBarVisible.value = false

        // Only the exact string "returning" gives true; a missing or different copyType gives
        // false.
        RegisterConfirmEmailScreen(
            navController,
            copyType == "returning"
        )
    }

    composable(DefaultRoute.EthUpsell.route) {
        animateBottomBarVisibility.value = false
        bottomBarVisible.value = false
        EthUpsellContent(navController)
    }

    composable(DefaultRoute.URILoading.route) {
        // Scoping to the nav graph owner shares this instance with other destinations that use the
        // same owner.
        val walletSendViewModel = viewModel<WalletSendViewModel>(LocalNavGraphViewModelStoreOwner.current)

        // If the route argument is absent, the value stored under "bitcoin_uri" in the repository
        // is used instead. If both are missing, the value is null.
        val uriJson = it.arguments?.getString(URI) ?: repository?.getString("bitcoin_uri")
        val uriString = remember {
            // URL-decoding as UTF-8 turns, for example, "%3A" into ":".
            uriJson?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
        }
        logger.debug("uriString: $uriString")

        val authenticator = LocalBackupAuthenticatorOwner.current

        // This is built with remember rather than viewModel(). The last argument records whether a
        // URI string was found.
        val viewModel = remember {
            WalletSendURIViewModel(
                walletSendViewModel,
                navController,
                authenticator,
                uriString,
                uriString != null,
            )
        }
        LoadingDialogScreen(viewModel) {}
    }
}
