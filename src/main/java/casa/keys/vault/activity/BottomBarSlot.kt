/*
 * Fills the Scaffold's bottom bar slot with BottomNavigationBar, using the view model's nav items
 * and the shared visibility states.
 */
package casa.keys.vault.activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import casa.keys.vault.ui.navigation.BottomNavigationBar
import casa.keys.vault.viewmodel.MainViewModel

@Composable
internal fun BottomBarSlot(
    navController: NavHostController,
    viewModel: MainViewModel,
    bottomBarVisible: MutableState<Boolean>,
    animateBottomBarVisibility: MutableState<Boolean>
) {
    // These are the same state objects the screen body sets to false, so hiding takes effect here.
    BottomNavigationBar(navController, viewModel.bottomNavItems, bottomBarVisible, animateBottomBarVisibility)
}
