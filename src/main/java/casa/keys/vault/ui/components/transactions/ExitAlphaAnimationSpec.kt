/*
 * Gives the exit alpha animation a fixed 200 ms tween.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

internal object ExitAlphaAnimationSpec {

    /**
     * The segment is ignored, so both transition directions get the same timing.
     */
    @Composable
    operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> =
        tween(durationMillis = 200)
}
