package casa.keys.vault.activity

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import casa.keys.vault.model.User
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.ui.components.custom.ExcessFundsUpsellDialog
import casa.keys.vault.util.getAppState

/**
 * Content of the excess funds panel that AnimatedVisibility shows at the bottom of the screen.
 */
internal class ExcessFundsDialogContent(private val mainActivity: MainActivity,
    private val bottomBarVisible: MutableState<Boolean>,
    private val animateBottomBarVisibility: MutableState<Boolean>,
) :  Function3<AnimatedVisibilityScope, Composer, Int, Unit>{
    /**
     * There is no skip check, so the body runs on every invocation.
     */
    override fun  invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(
                -16482849,
                changed,
                -1,
                "casa.keys.vault.activity.MainActivity.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:269)"
            )
        }

        // Tier is null when there is no dispatcher, app state or user yet
        val userTier: User.Tier? = Dispatcher.instance?.getAppState()?.user?.tier
        // The dialog gets the same flag that drives its visibility, plus both bar states.
        ExcessFundsUpsellDialog(
            userTier,
            mainActivity.shouldShowExcessFundsDialog,
            null,
            bottomBarVisible,
            animateBottomBarVisibility,
            composer,
            0,
            4
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }
}
