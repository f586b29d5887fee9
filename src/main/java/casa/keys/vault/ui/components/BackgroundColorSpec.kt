/*
 * Supplies a fixed 300 ms tween for animating a Color across a Boolean transition, with the same
 * timing whichever direction the segment moves.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object BackgroundColorSpec {
    @Composable
    fun invoke(transitionSegment: Transition.Segment<Boolean>): FiniteAnimationSpec<Color> {
        return tween(
            durationMillis = 300
        )
    }
}
