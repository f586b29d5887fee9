/*
 * Supplies a fixed 300 ms tween for animating a Float alpha across a Boolean transition, matching
 * the timing of the color and offset specs.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

object TopNavBarAlphaSpec {
    @Composable
    fun invoke(transitionSegment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> {
        val durationMillis = 300
        return tween(
            durationMillis = durationMillis,
        )
    }
}
