/*
 * Builds the root composition for the main activity. A bottom-sheet navigator is created first and
 * handed to the nav controller. Two saveable flags for bottom bar visibility and animation are
 * also created. All of these are passed into MainScreenSheetContent inside the theme and the modal
 * sheet layout.
 */
package casa.keys.vault.activity

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.compose.rememberNavController
import casa.keys.vault.ui.components.bottomsheet.rememberBottomSheetNavigator
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.viewmodel.MainViewModel
import com.google.accompanist.navigation.material.ModalBottomSheetLayout

/**
 * this is our top level MainActivity Compose function, bundling our [ModalBottomSheetLayout] and
 * [CasaTheme] with the core screen contents
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun MainActivityComposeContainer(
    scaffoldState: ScaffoldState,
    viewModel: MainViewModel,
    activity: MainActivity
) {
    // With skipHalfExpanded set to true, sheets open straight to full height instead of stopping
    // half way.
    val sheetNavigator = rememberBottomSheetNavigator(skipHalfExpanded = true)
    // The controller is built from the same sheetNavigator given to ModalBottomSheetLayout, so
    // sheet destinations it navigates to render in that layout.
    val navController = rememberNavController(sheetNavigator)
    // rememberSaveable keeps both flags across configuration changes. Both start false, so the
    // bottom bar starts hidden until the sheet content sets it.
    val isBottomBarVisible = rememberSaveable { mutableStateOf(false) }
    val shouldAnimateBottomBarVisibility = rememberSaveable { mutableStateOf(false) }
    CasaTheme {
        ModalBottomSheetLayout(bottomSheetNavigator = sheetNavigator) {
            MainScreenSheetContent(
                scaffoldState = scaffoldState,
                navController = navController,
                viewModel = viewModel,
                isBottomBarVisible = isBottomBarVisible,
                shouldAnimateBottomBarVisibility = shouldAnimateBottomBarVisibility,
                activity = activity
            )
        }
    }
}
