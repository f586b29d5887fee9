/*
 * Wraps ShowTxHistoryTransition as a no-argument callback whose two state writes happen inside a
 * new coroutine of the held scope instead of in the caller.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShowTxHistoryTransitionLaunch(
    private val scope: CoroutineScope,
    private val bottomBarVisibility: MutableState<Boolean>,
    private val isTransitioningToTxHistory: MutableTransitionState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Both writes run in one coroutine step in a fixed order: the bottom bar is hidden first,
        // then targetState is set.
        scope.launch {
            ShowTxHistoryTransition(bottomBarVisibility, isTransitioningToTxHistory).invoke()
        }
    }
}
