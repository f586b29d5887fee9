package casa.keys.vault.activity

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import casa.keys.vault.viewmodel.MainViewModel

/**
 * Root content of the main screen, inside the bottom sheet layout. It builds the Scaffold with the
 * bottom bar slot and the screen body, which share one pair of bar visibility states.
 */
@Composable
internal fun MainScreenSheetContent(
    scaffoldState: ScaffoldState,
    navController: NavHostController,
    viewModel: MainViewModel,
    isBottomBarVisible: MutableState<Boolean>,
    shouldAnimateBottomBarVisibility: MutableState<Boolean>,
    activity: MainActivity,
) {
    Scaffold(
        scaffoldState = scaffoldState,
        bottomBar = {
            BottomBarSlot(
                navController,
                viewModel,
                isBottomBarVisible,
                shouldAnimateBottomBarVisibility
            )
        },
    ) { paddingValues ->
        MainScreenContent(
            paddingValues,
            viewModel,
            activity,
            shouldAnimateBottomBarVisibility,
            isBottomBarVisible,
            navController
        )
    }
}
