/*
 * Gives the pay card's vertical offset animation a fixed 300 ms tween, longer than the 200 ms exit
 * alpha and top controls specs.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal object PayCardOffsetYAnimationSpec {

    @Composable
    operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Dp> =
        tween(durationMillis = 300)
}
