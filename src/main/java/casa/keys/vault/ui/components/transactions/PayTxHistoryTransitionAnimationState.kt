/*
 * Bundles a visible-state holder for a Boolean transition with current animated values: an alpha,
 * two vertical offsets and a background color.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class PayTxHistoryTransitionAnimationState(
    val exitTransitionVisibleState: MutableTransitionState<Boolean>,
    val exitAlphaAnimation: Float,
    val topControlsOffsetYAnimation: Dp,
    val payCardOffsetYAnimation: Dp,
    val backgroundColorAnimation: Color
)
