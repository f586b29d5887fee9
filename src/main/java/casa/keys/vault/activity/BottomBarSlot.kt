package casa.keys.vault.activity

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import casa.keys.vault.ui.navigation.BottomNavigationBar
import casa.keys.vault.viewmodel.MainViewModel

/**
 * Bottom bar slot of the main Scaffold. It shares both visibility states with the screen body, so
 * hiding or animating the bar from either side affects the same flags.
 */
internal class BottomBarSlot(private val navController: NavHostController, private val viewModel: MainViewModel, private val bottomBarVisible: MutableState<Boolean>, private val animateBottomBarVisibility: MutableState<Boolean>) : Function2<Composer, Int, Unit> {
   override fun invoke(composer: Composer, changed: Int) {
      // Runs unless the change bits read 2 and the composer allows skipping; then the bar stays as
      // last composed.
      if (changed and 11 != 2 || !composer.skipping) {
         if (isTraceInProgress()) {
            traceEventStart(313925513, changed, -1, "casa.keys.vault.activity.MainActivity.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:235)")
         }

         BottomNavigationBar(navController, viewModel.bottomNavItems, bottomBarVisible, animateBottomBarVisibility, composer, 8)
         if (isTraceInProgress()) {
            traceEventEnd()
         }
      } else {
         composer.skipToGroupEnd()
      }

   }
}
