/*
 * Registers the pay and vault tour destinations in the navigation graph. Each destination
 * remembers one tour view model, binds it to the current lifecycle, draws its screen, then calls
 * SetupAppTourScreen. The view model's finish callback clears the shared
 * AppTourViewModel.isShowingTour flag and pops the back stack, which returns to whatever screen
 * opened the tour.
 */
package casa.keys.vault.ui.navigation.routes

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.PayTourScreen
import casa.keys.vault.ui.components.tour.VaultTourScreen
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.viewmodel.observeLifecycle
import casa.keys.vault.viewmodel.tour.AppTourViewModel
import casa.keys.vault.viewmodel.tour.PayTourViewModel
import casa.keys.vault.viewmodel.tour.VaultTourViewModel

/**
 * Runs on every recomposition of a tour destination. The cast assumes the hosting activity is
 * MainActivity, and the cast fails at runtime for any other activity. Both bottom bar flags are
 * set to false, so the bar is hidden without animation.
 */
@Composable
fun SetupAppTourScreen(bottomBarVisible: MutableState<Boolean>, animateBottomBarVisibility: MutableState<Boolean>) {
    val context = LocalContext.current
    val activity = context.getActivity()
    (activity as MainActivity).setStatusBarColor(R.color.purple_bg_gradient_top)
    animateBottomBarVisibility.value = false
    bottomBarVisible.value = false
}

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.addAppTourRoutes(
    navController: NavController,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>
) {
    composable(route = AppTourRoute.PayTour.route) {
        // remember keeps one view model and its callback for as long as this destination stays
        // composed, so recomposition does not build new ones.
        val viewModel = remember {
            PayTourViewModel{
                AppTourViewModel.isShowingTour = false
                navController.popBackStack()
            }
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        viewModel.observeLifecycle(lifecycle)
        PayTourScreen(viewModel)
        SetupAppTourScreen(bottomBarVisible, animateBottomBarVisibility)
    }
    composable(route = AppTourRoute.VaultTour.route) {
        val viewModel = remember {
            VaultTourViewModel{
                AppTourViewModel.isShowingTour = false
                navController.popBackStack()
            }
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        viewModel.observeLifecycle(lifecycle)
        VaultTourScreen(viewModel)
        SetupAppTourScreen(bottomBarVisible, animateBottomBarVisibility)
    }
}
