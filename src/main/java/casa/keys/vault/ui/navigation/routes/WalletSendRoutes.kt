/*
 * Builds the nested navigation graph for sending from a wallet, covering the amount, destination,
 * review, sweep-funds review, from-address, fee rate and signature status screens. Each screen
 * that needs a WalletSendViewModel gets it from the owner supplied by
 * LocalNavGraphViewModelStoreOwner, so a shared owner gives every screen the same instance and
 * state picked on one screen stays visible on the next. Only the amount and sweep-funds entries
 * read a route argument and call a setup method; the other screens only pass the view model to
 * their content.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation

import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.transactions.send.SendAmountContent
import casa.keys.vault.ui.components.transactions.send.SendBitcoinFeeRateContent
import casa.keys.vault.ui.components.transactions.send.SendDestinationContent
import casa.keys.vault.ui.components.transactions.send.SendFromAddressSelectContent
import casa.keys.vault.ui.components.transactions.send.SendReviewContent
import casa.keys.vault.ui.components.util.HandleEmailVerifiedRoute
import casa.keys.vault.ui.components.util.LaunchedEffectSingle
import casa.keys.vault.ui.components.util.LocalBackupAuthenticatorOwner
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.navigation.LocalNavGraphViewModelStoreOwner
import casa.keys.vault.util.logger
import casa.keys.vault.viewmodel.transactions.WalletSendViewModel

/**
 * The caller owns the two bottom bar flags, and the send screens write to them. navController is
 * handed to the view model's setup calls.
 */
fun NavGraphBuilder.addWalletSendRoutes(
    navController: NavController,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>
){
    // With this start destination, navigating to the WalletSendScreen route opens the amount
    // screen first.
    navigation(
        route = DefaultRoute.WalletSendScreen.route,
        startDestination = WalletSendRoute.WalletSendAmount.route,
    ) {
        //
        // Amount
        //
        composable(
            route = WalletSendRoute.WalletSendAmount.route,
        ) { backStackEntry ->
            val mainActivity = LocalContext.current.getActivity() as MainActivity
            // This sets the status bar colour once for this entry rather than on every
            // recomposition.
            LaunchedEffectSingle {
                mainActivity.setStatusBarColor(R.color.black)
            }
            // The argument is read once and kept across recompositions of this entry; it is null
            // when the bundle or the key is absent.
            val walletAccountId = remember { backStackEntry.arguments?.getString("walletAccountId") }
            HandleEmailVerifiedRoute(navController) {
                val owner = LocalNavGraphViewModelStoreOwner.current
                // The view model is scoped to the graph owner rather than to this back stack
                // entry, which is what lets the later screens see the same state.
                val walletSendViewModel: WalletSendViewModel = viewModel(viewModelStoreOwner = owner)
                // Skip setup when the route placeholder was not substituted
                if (!(walletAccountId.isNullOrEmpty() || walletAccountId.contains("walletAccountId"))) {
                    val authenticatorOwner = LocalBackupAuthenticatorOwner.current
                    // Once per back stack entry: coming back from the address list re-enters this
                    // composition, and setup would clear the addresses picked there.
                    val isSetUp = rememberSaveable { mutableStateOf(false) }
                    LaunchedEffectSingle {
                        // The flag is set after setup is called, so a saved-state restore of this
                        // entry finds it true and does not call setup again.
                        if (!isSetUp.value) walletSendViewModel.setup(walletAccountId, navController, authenticatorOwner)
                        isSetUp.value = true
                    }
                }
                SendAmountContent(walletSendViewModel)
            }


            // These flags are written during composition rather than in an effect, so every
            // recomposition of this entry writes false to both.
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        //
        // Destination
        //
        composable(
            route = WalletSendRoute.WalletSendDestination.route,
        ) {
            val owner = LocalNavGraphViewModelStoreOwner.current
            val walletSendViewModel: WalletSendViewModel = viewModel(viewModelStoreOwner = owner)
            // This screen has no setup of its own and works only with state already in the shared
            // view model.
            SendDestinationContent(walletSendViewModel)

            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        //
        // Confirm Send
        //
        composable(
            route = WalletSendRoute.WalletSendReview.route,
        ) {
            val owner = LocalNavGraphViewModelStoreOwner.current
            val walletSendViewModel: WalletSendViewModel = viewModel(viewModelStoreOwner = owner)
            // The normal review shows the same shared view model that the amount flow set up.
            SendReviewContent(walletSendViewModel)

            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        //
        // Confirm Sweep Funds
        //
        composable(
            route = WalletSendRoute.WalletSendReviewSweepFunds.route,
        ) { backStackEntry ->
            val mainActivity = LocalContext.current.getActivity() as MainActivity
            LaunchedEffectSingle {
                mainActivity.setStatusBarColor(R.color.black)
            }
            // The sweep flow is keyed by a device group rather than a wallet account.
            val deviceGroupId = remember { backStackEntry.arguments?.getString("deviceGroupId") }
            if (deviceGroupId != null) {
                val owner = LocalNavGraphViewModelStoreOwner.current
                val walletSendViewModel: WalletSendViewModel = viewModel(viewModelStoreOwner = owner)
                // This call sits in an effect, so recomposition of this entry does not run it again.
                val authenticatorOwner = LocalBackupAuthenticatorOwner.current
                LaunchedEffectSingle {
                    // Sweep setup receives the same navController and authenticator owner as the
                    // amount flow's setup, and then the shared review content is reused.
                    walletSendViewModel.setupSweepFunds(deviceGroupId, navController, authenticatorOwner)
                }
                SendReviewContent(walletSendViewModel)
            } else {
                // When the argument is missing, only the error is logged; no content is drawn, but
                // the bottom bar is still hidden below.
                logger.error("Unsupported navigation")
            }

            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        //
        // Select From Address
        //
        composable(
            route = WalletSendRoute.WalletSelectAddress.route,
        ) {
            val owner = LocalNavGraphViewModelStoreOwner.current
            val walletSendViewModel: WalletSendViewModel = viewModel(viewModelStoreOwner = owner)
            // Address choices made here land in the shared view model, which is why the amount
            // entry guards against running setup again.
            SendFromAddressSelectContent(walletSendViewModel)

            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        //
        // Fee Rate
        //
        composable(
            route = WalletSendRoute.WalletSendBitcoinFeeRate.route,
        ) {
            val owner = LocalNavGraphViewModelStoreOwner.current
            val walletSendViewModel: WalletSendViewModel = viewModel(viewModelStoreOwner = owner)
            // The fee rate is chosen on the shared view model, so the review screen reads the
            // value set here.
            SendBitcoinFeeRateContent(walletSendViewModel)


            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        //
        // Signature Status
        //
        composable(
            route = WalletSendRoute.WalletSigStatus.route,
        ) { walletSendCompleteContent(it) }
    }
}
