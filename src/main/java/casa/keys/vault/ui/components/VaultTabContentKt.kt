package casa.keys.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.tour.VaultTourBottomSheet
import casa.keys.vault.ui.components.util.LoadingDialogScreen
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.observeLifecycle

// Vault tab: top bar, loading dialog with the tab content, and the tour sheet.
@Composable
fun VaultTabContent(
    viewModel: VaultTabViewModel,
    navController: NavController
) {
    viewModel.observeLifecycle(LocalLifecycleOwner.current.lifecycle)
    // Coroutines launched from this scope are cancelled when VaultTabContent leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The cast throws if the context does not resolve to a MainActivity, so this composable only
    // works when hosted by that activity.
    val mainActivity = LocalContext.current.getActivity() as MainActivity
    // This runs on every recomposition, not once, so the status bar colour is reapplied each time.
    mainActivity.setStatusBarColor(
        R.color.dark_grey_bg
    )

    // Remembered at this level so the same list state, and its scroll position, is passed down on
    // each recomposition.
    val lazyState = rememberLazyListState()

    LoadingDialogScreen(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            TopNavigationBar(
                title = R.string.vault_tab_title,
                startIcon = { mainActivity.initUpdateClicker() },
                fontColor = viewModel.accountAlertColor,
                // The end action is only offered while the ETH option is shown
                endIcon = if (viewModel.shouldShowEth.value) viewModel::onEthClick else null
            )
            // weight(1f) gives the box only the height left below the top bar.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                LoadingDialogScreen(
                    viewModel = viewModel,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colors.background)
                ) {
                    vaultTabLoadingContent(
                        viewModel = viewModel,
                        lazyState = lazyState,
                        activity = mainActivity,
                        scope = scope,
                        navController = navController
                    )
                }
                // Declared after the content in the same Box, so the sheet draws on top of it,
                // pinned to the bottom.
                if (viewModel.shouldShowTour.value) {
                    VaultTourBottomSheet(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        navigateToAppsTab = { route ->
                            navController.navigate(route)
                        },
                        hideTour = {
                            viewModel.hideTourAndUpdateFirstTourValue()
                        }
                    )
                }
            }
        }
    }
}
