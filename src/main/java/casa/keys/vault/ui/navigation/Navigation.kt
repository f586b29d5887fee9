/*
 * Builds the app's navigation graph: Navigation passes one NavHostController and two shared
 * bottom-bar visibility states to each route-group builder, so each group's destinations can show,
 * hide and animate the bottom bar. It also declares the argument key names and a CompositionLocal
 * for a ViewModelStoreOwner, plus a helper that takes that owner from the current context.
 */
package casa.keys.vault.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.NavHostController

import casa.keys.vault.ui.navigation.routes.addAppTourRoutes
import casa.keys.vault.ui.navigation.routes.addArchivedAccountRoutes
import casa.keys.vault.ui.navigation.routes.addDefaultRoutes
import casa.keys.vault.ui.navigation.routes.addSubacountRoutes
import casa.keys.vault.ui.navigation.routes.addWalletReceiveRoutes
import casa.keys.vault.ui.navigation.routes.addWalletSendRoutes

import unnamed.addBottomNavRoutes

/**
 * A route pattern and the later lookup of its argument must use the same key string.
 */
const val ROUTE_KEY_SUB_ACCOUNT = "subAccountId"
const val ROUTE_KEY_WALLET_ACCOUNT = "walletAccountId"
const val ROUTE_KEY_WALLET_GROUP = "walletGroup"
const val ROUTE_KEY_COIN_TYPE = "coinType"
const val ROUTE_KEY_DEVICE_GROUP = "deviceGroupId"
const val ROUTE_KEY_COPY_TYPE = "copyType"
const val URI = "uri"


val LocalNavGraphViewModelStoreOwner =
    staticCompositionLocalOf<ViewModelStoreOwner> {
        // Reading this local without a provider above it in the composition throws.
        error("No ViewModelStoreOwner provided")
    }

@Composable
fun rememberViewModelStoreOwner(): ViewModelStoreOwner {
    val context = LocalContext.current
    // The cast throws ClassCastException if the context is not a ViewModelStoreOwner; keying
    // remember on context repeats it only when the context changes.
    return remember(context) { context as ViewModelStoreOwner }
}

@Composable
fun Navigation(
    navController: NavHostController,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>,
    startDestination: String
) {

    // startDestination must match a route registered by one of the builders below.
    NavHost(navController = navController, startDestination = startDestination) {
        addBottomNavRoutes(navController, bottomBarVisible, animateBottomBarVisibility)

        addDefaultRoutes(navController, bottomBarVisible, animateBottomBarVisibility)
        addSubacountRoutes(navController, bottomBarVisible, animateBottomBarVisibility)
        addWalletSendRoutes(navController, bottomBarVisible, animateBottomBarVisibility)
        addWalletReceiveRoutes(navController, bottomBarVisible, animateBottomBarVisibility)
        addArchivedAccountRoutes(navController, bottomBarVisible, animateBottomBarVisibility)
        addAppTourRoutes(navController, bottomBarVisible, animateBottomBarVisibility)
    }
}
