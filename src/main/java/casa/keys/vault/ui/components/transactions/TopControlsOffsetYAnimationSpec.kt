/*
 * Gives the top controls' vertical offset animation a fixed 200 ms tween, matching the exit alpha
 * timing.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal object TopControlsOffsetYAnimationSpec {

    /**
     * The segment is unused, so every transition direction shares one timing.
     */
    @Composable
    operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Dp> =
        tween(durationMillis = 200)
}
