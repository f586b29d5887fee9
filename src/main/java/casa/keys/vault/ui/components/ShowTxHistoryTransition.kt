/*
 * Starts the move to the transaction history view by hiding the bottom bar and then setting the
 * transition state's target to true.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

class ShowTxHistoryTransition(
    private val bottomBarVisibility: MutableState<Boolean>,
    private val isTransitioningToTxHistory: MutableTransitionState<Boolean>,
) {
    fun invoke() {
        bottomBarVisibility.value = false
        isTransitioningToTxHistory.targetState = true
    }
}
