/*
 * Supplies a 300-millisecond tween as the color animation spec for a Boolean transition.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object BackgroundColorAnimation {
    @Composable
    operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Color> = tween<Color>(300)
}
