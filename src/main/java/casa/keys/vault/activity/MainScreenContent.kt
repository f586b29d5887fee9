package casa.keys.vault.activity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import casa.keys.vault.ui.navigation.Navigation
import casa.keys.vault.viewmodel.MainViewModel
import unnamed.BottomNavigationRoute

/**
 * Body of the main Scaffold: a Box holding the loading dialog, the navigation graph and the excess
 * funds panel.
 */
@Composable
internal fun MainScreenContent(
    paddingValues: PaddingValues,
    viewModel: MainViewModel,
    mainActivity: MainActivity,
    animateBottomBarVisibility: MutableState<Boolean>,
    bottomBarVisible: MutableState<Boolean>,
    navController: NavHostController,
) {
    Box(modifier = Modifier.padding(paddingValues)) {
        // Block the screen with a spinner until the user is loaded
        if (viewModel.user.value == null) {
            // Because the dismiss action is a no-op, the spinner stays until the user is
            // loaded.
            Dialog(onDismissRequest = DialogDismissAction) {
                LoadingSpinnerContent(this@Box)
            }
        }

        // Saved across configuration changes, so the pay key step runs once per saved state
        // rather than on each recomposition.
        val hasBeenGenerated: MutableState<Boolean> = rememberSaveable(init = HasPayBeenGeneratedState)
        // The flag is set before the call, so later compositions never call it again while
        // this state lives.
        if (!hasBeenGenerated.value) {
            hasBeenGenerated.value = true
            mainActivity.genPayKeyIfNotSetup()
        }

        // With no user yet, the Pay route is used.
        val route: String = if (viewModel.user.value == null) {
            BottomNavigationRoute.Pay.route
        } else {
            // The start destination is captured once and later changes to it are ignored. This
            // branch exists only while a user is present, so losing the user drops it, and the
            // next user re-reads startDestination.
            // A restart to a given tab (restartToBuyBitcoin) names it in the extra "start_destination".
            remember { mainActivity.intent.getStringExtra("start_destination") ?: viewModel.getStartDestination() }
        }
        // Hide the bottom bar while the excess funds dialog is shown
        if (mainActivity.shouldShowExcessFundsDialog.value) {
            // Nothing here turns the bar back on when the flag clears.
            animateBottomBarVisibility.value = false
            bottomBarVisible.value = false
        }

        // Navigation gets the route chosen above and shares the bar states with the bottom bar
        // slot.
        Navigation(navController, bottomBarVisible, animateBottomBarVisibility, route)
        // The panel sits at the bottom centre of the box and, as a later child, is drawn over
        // the navigation content.
        AnimatedVisibility(
            visible = mainActivity.shouldShowExcessFundsDialog.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = SlideInOffset),
            exit = slideOutVertically(targetOffsetY = SlideOutOffset),
        ) {
            ExcessFundsDialogContent(
                mainActivity,
                bottomBarVisible,
                animateBottomBarVisibility
            )
        }
    }
}
