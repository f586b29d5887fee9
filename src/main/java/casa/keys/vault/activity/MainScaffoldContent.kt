package casa.keys.vault.activity

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.navigation.NavHostController
import casa.keys.vault.viewmodel.MainViewModel

/**
 * Root content of the main screen. It builds the Scaffold with the bottom bar slot and the screen
 * body, which share one pair of bar visibility states.
 */
internal class MainScaffoldContent(private val scaffoldState: ScaffoldState,
    private val navController: NavHostController,
    private val viewModel: MainViewModel,
    private val bottomBarVisible: MutableState<Boolean>,
    private val animateBottomBarVisibility: MutableState<Boolean>,
    private val mainActivity: MainActivity,

) : Function2<Composer, Int, Unit>{

    override fun invoke(composer: Composer, changed: Int) {
        if (changed and 11 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1072539715,
                    changed,
                    -1,
                    "casa.keys.vault.activity.MainActivity.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:232)"
                )
            }

            // The keys given to composableLambda match the trace keys inside BottomBarSlot and
            // MainScreenContent. The last three ints carry change and default bits by argument
            // position, so they must follow any change to the argument order.
            Scaffold(
                null,
                scaffoldState,
                null,
                composableLambda(
                    composer,
                    313925513,
                    true,
                    BottomBarSlot(
                        navController,
                        viewModel,
                        bottomBarVisible,
                        animateBottomBarVisibility
                    )
                ),
                `ComposableSingletons$MainActivityKt`.`lambda-1`,
                null,
                0,
                false,
                null,
                false,
                null,
                0.0F,
                0L,
                0L,
                0L,
                0L,
                0L,
                composableLambda(
                    composer,
                    -1457969791,
                    true,
                    MainScreenContent(
                        viewModel,
                        mainActivity,
                        animateBottomBarVisibility,
                        bottomBarVisible,
                        navController
                    )
                ),
                composer,
                27648,
                12582912,
                131045
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // When skipped, the Scaffold and its slots stay as last composed.
            composer.skipToGroupEnd()
        }
    }
}
