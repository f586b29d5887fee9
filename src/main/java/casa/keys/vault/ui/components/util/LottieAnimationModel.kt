package casa.keys.vault.ui.components.util

import androidx.compose.runtime.MutableState
import com.airbnb.lottie.LottieComposition

/**
 * Immutable object defining the data for a specific lottie animator.
 *
 * @param [composition] the immutable composition resource
 * @param [progress] the mutable state of the current progress, [0-1]
 */
data class LottieAnimationModel(
    val composition: LottieComposition,
    val progress: MutableState<Float>
)
